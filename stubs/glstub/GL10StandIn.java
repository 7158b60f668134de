package glstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the OpenGL ES 1.0 renderer, which nothing here has: a GL10 that draws nothing.
 * It accepts every GL10 call, gives back 0, false or null, and keeps each call, so that a test
 * can read what a frame asked for.
 */
public class GL10StandIn implements InvocationHandler {

    /** One GL10 call: the method's name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final List<Call> calls = new ArrayList<>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        calls.add(new Call(method.getName(), args));
        Class<?> type = method.getReturnType();
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        return null;
    }

    /** The calls of the given name whose first arguments equal the given values. */
    public List<Call> find(String name, Object... firstArgs) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            boolean match = c.name.equals(name);
            for (int i = 0; match && i < firstArgs.length; i++) {
                match = i < c.args.length && firstArgs[i].equals(c.args[i]);
            }
            if (match) found.add(c);
        }
        return found;
    }
}
