package com.ixnodor.agent.app;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Method visitor of the Ant agent's hooks: onMethodEnter adds code at the start of the method.
 */
public class BaseMethodVisit extends MethodVisitor implements Opcodes {
	protected String name;

	public BaseMethodVisit(MethodVisitor mv, String name) {
		// The API level of the ASM the build uses.
		super(ASM9, mv);
		this.name = name;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		onMethodEnter();
	}

	protected void onMethodEnter() {
	}
}
