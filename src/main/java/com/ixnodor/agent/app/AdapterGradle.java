/*
 * Instruments every method named setClasspath in the visited class. At the head of each such
 * method it inserts a static call that receives four things: the instance (or the string STATIC
 * for a static method), a reference loaded from a local slot, the class name and the method name.
 * The slot index starts past the method's local variable table and is updated by resolveArgs
 * before it is loaded, and the class is written to cv afterwards.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

public class AdapterGradle extends AdapterBase{
    public AdapterGradle(ClassVisitor classVisitor)
    {
        super(classVisitor);
    }
    @Override
    public void visitEnd()
    {
        for (MethodNode node : methods) {
            // Abstract and native methods have no instructions and are skipped.
            if(node.instructions.size()==0)
                continue;
            if (node.name.equals("setClasspath")) {
                // The start index is the number of local variable table entries plus 1024; for
                // example 3 entries give 1027 as the index passed to resolveArgs.
                int index = node.localVariables.size() + 1024;
                InsnList insnList=new InsnList();
                if((node.access & ACC_STATIC)!=0)
                {
                    // A static method has no this, so a constant string takes the place of the
                    // first argument.
                    insnList.add(new LdcInsnNode("STATIC"));
                }
                else
                {
                    insnList.add(new VarInsnNode(ALOAD,0));
                }
                index = resolveArgs(node, node.desc, index,insnList,node.localVariables);
                // Loads the slot index returned by resolveArgs as the List argument of the call.
                insnList.add(new VarInsnNode(ALOAD,index));
                insnList.add(new LdcInsnNode(this.name));
                insnList.add(new LdcInsnNode(node.name));
                String desc = "(Ljava/lang/Object;Ljava/util/List;Ljava/lang/String;Ljava/lang/String;)V";
                insnList.add(new MethodInsnNode(INVOKESTATIC,
                        "com/ixnodor/agent/app/llIIllIIlIIlllll", "_$1",
                        desc));
                // Inserted at the head, so the call runs before the original body.
                node.instructions.insert(insnList);
                node.maxStack+=4;
            }
        }

        accept(cv);
    }
}
