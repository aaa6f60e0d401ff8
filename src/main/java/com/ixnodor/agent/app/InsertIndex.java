/*
 * Holder for one ASM instruction node, exposed as a public mutable field.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;

public class InsertIndex {
    public AbstractInsnNode ainAfterOrInPlace; //保存需要插入的AbstractInsnNode在对应类中存在的实例
}
