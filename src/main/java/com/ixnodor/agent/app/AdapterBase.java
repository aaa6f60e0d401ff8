package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Type;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.InsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.util.List;

/**
 * Base of the passes that hand a method's arguments on to the agent.
 */
public class AdapterBase extends AdapterDexer {

	/**
	 * Box classes by Type sort: BOOLEAN is 1 and DOUBLE is 8.
	 */
	private static final String[] BOXES = { null, "java/lang/Boolean", "java/lang/Character",
			"java/lang/Byte", "java/lang/Short", "java/lang/Integer", "java/lang/Float",
			"java/lang/Long", "java/lang/Double" };

	public AdapterBase(ClassVisitor cv) {
		super(cv);
	}

	/**
	 * Appends to insnList the code that stores a new ArrayList in local slot index and adds every
	 * argument of desc to it, primitives boxed, in order. Returns the slot of the list.
	 */
	public int resolveArgs(MethodNode node, String desc, int index, InsnList insnList, List localVariables) {
		insnList.add(new TypeInsnNode(NEW, "java/util/ArrayList"));
		insnList.add(new InsnNode(DUP));
		insnList.add(new MethodInsnNode(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false));
		insnList.add(new VarInsnNode(ASTORE, index));
		// Arguments start after this, if there is one; long and double take two slots.
		int slot = (node.access & ACC_STATIC) != 0 ? 0 : 1;
		for (Type t : Type.getArgumentTypes(desc)) {
			insnList.add(new VarInsnNode(ALOAD, index));
			insnList.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
			if (t.getSort() <= Type.DOUBLE) {
				insnList.add(new MethodInsnNode(INVOKESTATIC, BOXES[t.getSort()], "valueOf",
						"(" + t.getDescriptor() + ")L" + BOXES[t.getSort()] + ";", false));
			}
			insnList.add(new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z", true));
			insnList.add(new InsnNode(POP));
			slot += t.getSize();
		}
		return index;
	}
}
