/*
 * Collects a whole class as a tree, then, only if the class itself lists View.OnClickListener
 * among its interfaces, puts a static click report at the start of each onClick(View) that has
 * code, and finally replays the changed tree into cv.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;

/**
 * In a class that implements View.OnClickListener, onClick(View) first reports the click:
 * MobileDispatcher.onClickEvent(this, view).
 */
public class AdapterListener extends ClassNode implements Opcodes {
	/**
	 * The visitor that accept hands the finished class to.
	 */
	private ClassVisitor cv;
	private URLClassLoader ucl;

	public AdapterListener(ClassVisitor cv, URLClassLoader ucl) {
		// As a ClassNode this pass buffers the full class, so visitEnd sees every method at once.
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		if (interfaces.contains("android/view/View$OnClickListener")) {
			for (MethodNode mn : methods) {
				// An abstract or native onClick has no code to report from.
				if (mn.instructions.size() > 0 && mn.name.equals("onClick") && mn.desc.equals("(Landroid/view/View;)V")) {
					InsnList il = new InsnList();
					// Slot 0 is this and slot 1 the view, which are the dispatcher's two arguments
					// in that order.
					il.add(new VarInsnNode(ALOAD, 0));
					il.add(new VarInsnNode(ALOAD, 1));
					il.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/events/MobileDispatcher",
							"onClickEvent", "(Ljava/lang/Object;Landroid/view/View;)V", false));
					// insert without a position puts the list before the first instruction, so the
					// report runs before any of onClick's own code.
					mn.instructions.insert(il);
				}
			}
		}
		accept(cv);
	}
}
