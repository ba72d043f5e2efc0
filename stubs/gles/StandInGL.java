package gles;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES renderer, which does not exist under Robolectric: a Proxy
 * for GL10/GL11 that draws nothing. It records every call, hands out texture names in
 * glGenTextures and answers any other call with nothing (null, 0 or false).
 */
public final class StandInGL implements InvocationHandler {

	public record Call(String name, Object[] args) {}

	public final List<Call> calls = new ArrayList<>();
	private int nextTexture = 1;

	public GL11 gl() {
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.add(new Call(method.getName(), args));
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				names[(Integer) args[2] + i] = nextTexture++;
			}
		}
		Class<?> type = method.getReturnType();
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
