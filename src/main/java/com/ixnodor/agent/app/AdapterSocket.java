/*
 * Buffers the class as a tree, then in each of its methods turns every Socket.connect call into a
 * static SocketInjector.connect call before replaying the class into cv.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * Redirects java/net/Socket.connect(...) calls to SocketInjector.connect, with the socket first.
 */
public class AdapterSocket extends ClassNode implements Opcodes {
	private ClassVisitor cv;
	private URLClassLoader ucl;

	public AdapterSocket(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		for (MethodNode mn : methods) {
			// "connect\\(.*" matches any connect descriptor, so each overload is redirected with
			// its own arguments kept.
			InstruHelper.redirectCalls(mn, "java/net/Socket", "connect\\(.*",
					"com/cloudwise/agent/app/mobile/g2/SocketInjector");
		}
		accept(cv);
	}
}
