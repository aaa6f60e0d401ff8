/*
 * Buffers the class as a tree and, once all of it is read, turns every OkHttpClient.open(URL) call
 * in any of its methods into a static HttpInjector.open call, then passes the class on to cv.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * Redirects com/squareup/okhttp/OkHttpClient.open(URL) calls to HttpInjector.open, with the client
 * first.
 */
public class AdapterOkhttp extends ClassNode implements Opcodes {
	private ClassVisitor cv;
	private URLClassLoader ucl;

	public AdapterOkhttp(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		for (MethodNode mn : methods) {
			// The pattern is matched against name plus descriptor, so any return type after
			// (Ljava/net/URL;) fits.
			InstruHelper.redirectCalls(mn, "com/squareup/okhttp/OkHttpClient", "open\\(Ljava/net/URL;\\).*",
					"com/cloudwise/agent/app/mobile/g2/HttpInjector");
		}
		accept(cv);
	}
}
