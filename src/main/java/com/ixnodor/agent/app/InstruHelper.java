package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

public class InstruHelper {

	/**
	 * The HTTP rewrite of AppClassAdapter2, with ucl as the loader of its hierarchy checks. True
	 * when a call was rewritten.
	 */
	public static boolean instruHttp(MethodNode mn, URLClassLoader ucl) {
		AppClassAdapter2.ucl = ucl;
		return AppClassAdapter2.modifyExecuteMethodOfHttpClient(mn, null, mn.name, mn.instructions);
	}

	/**
	 * Every call on owner whose name plus descriptor matches call becomes an INVOKESTATIC of the
	 * same name on injector that takes the former receiver first, e.g. java/net/Socket.connect
	 * (Ljava/net/SocketAddress;)V becomes injector.connect(Ljava/net/Socket;Ljava/net/SocketAddress;)V.
	 * The operand stack stays as it was.
	 */
	static void redirectCalls(MethodNode mn, String owner, String call, String injector) {
		for (AbstractInsnNode ain : mn.instructions.toArray()) {
			if (ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode) ain;
				if (min.owner.equals(owner) && (min.name + min.desc).matches(call)) {
					min.owner = injector;
					min.setOpcode(Opcodes.INVOKESTATIC);
					min.itf = false;
					min.desc = "(L" + owner + ";" + min.desc.substring(1);
				}
			}
		}
	}
}
