/*
 * Stand-in for the browser page's JavaScript, patched into JDK 17's jdk.jsobject module: the JDK's
 * abstract JSObject plus the getWindow(Applet) that Java 11's API still has. The window it returns
 * stands for the page and prints each function call it receives, e.g. fxAppletHideSplash(app1).
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public abstract class JSObject {
    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    public static JSObject getWindow(Applet applet) throws JSException {
        return new JSObject() {
            // Only prints the function name and arguments and returns null, whereas a browser
            // window runs the JavaScript function.
            public Object call(String methodName, Object... args) {
                String list = Arrays.deepToString(args);
                System.out.println(methodName + "(" + list.substring(1, list.length() - 1) + ")");
                return null;
            }

            public Object eval(String s) {
                throw new JSException("This stand-in page runs no script");
            }

            public Object getMember(String name) {
                throw new JSException("This stand-in page has no members");
            }

            public void setMember(String name, Object value) {
                throw new JSException("This stand-in page has no members");
            }

            public void removeMember(String name) {
                throw new JSException("This stand-in page has no members");
            }

            public Object getSlot(int index) {
                throw new JSException("This stand-in page has no slots");
            }

            public void setSlot(int index, Object value) {
                throw new JSException("This stand-in page has no slots");
            }
        };
    }
}
