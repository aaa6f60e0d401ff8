/*
 * Builds a class tree only, storing the given visitor in the inherited cv field.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;

public class AdapterDexer extends ClassNode implements Opcodes {
	//Constructor Version
	public AdapterDexer(ClassVisitor cv) {
		super(ASM9);
		this.cv= cv;
	}
}
