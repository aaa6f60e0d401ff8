/*
 * Adds a public field ixnodorMap of type Map<String, Object> to the visited class; call it before
 * that visitor's visitEnd.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;

public class IxnodorField {
	public static void add(ClassVisitor cv) {
		cv.visitField(Opcodes.ACC_PUBLIC, "ixnodorMap", "Ljava/util/Map;", "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Object;>;", null);
	}

}
