/*
 * Prints the class and method names to standard output while transforming. At the start of every
 * method except constructors it inserts a System.out.println of the class name, method name and
 * descriptor joined by ++++. Two more public helpers build Timeutils start and end calls with the
 * same label, but visitEnd does not call them. The class is then written to the held visitor.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.FieldInsnNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

public class AdapterJar extends ClassNode implements Opcodes {

    /**
     * 持有类
     */
    private ClassVisitor classVisitor;
    private URLClassLoader urlClassLoader;

    /**
     * 构造
     * @param classVisitor 类
     */
    public AdapterJar(ClassVisitor classVisitor, URLClassLoader classLoader) {
        super(ASM9);
        this.classVisitor = classVisitor;
        this.urlClassLoader = classLoader;
    }

    /**
     * 访问结束，在这里处理修改类
     */
    @Override
    public void visitEnd() {
        for (MethodNode node : methods) {
            System.out.println(this.name+"++++"+node.name);

            // Constructors (<init>) get no log line; static initializers (<clinit>) are not
            // excluded.
            if (node.name.equals("<init>"))
                continue;
            addStartLog(node);
        }

        accept(classVisitor);
    }

    public void addStartLog(MethodNode node)
    {
        InsnList lt = new InsnList();
        lt.add(new FieldInsnNode(GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;"));
        // The label is fixed at transform time as a string constant, e.g. com/a/B++++run++++()V.
        lt.add(new LdcInsnNode(this.name+"++++"+node.name+"++++"+node.desc));
        lt.add(new MethodInsnNode(INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V"));

        // Inserted at the head, so the print runs before the original body.
        node.instructions.insert(lt);

    }

    /**
     * Uses the same label as addStartLog and passes it to the static Timeutils.start(String) at
     * method entry.
     */
    public void addStartMethod(MethodNode node)
    {
        InsnList lt = new InsnList();
        lt.add(new LdcInsnNode(this.name+"++++"+node.name+"++++"+node.desc));
        String desc = "(Ljava/lang/String;)V";
        lt.add(new MethodInsnNode(INVOKESTATIC,
                "com/ixnodor/agent/core/util/Timeutils", "start",
                desc));
        node.instructions.insert(lt);
    }

    /**
     * Places Timeutils.end(label) directly before insn by inserting after its previous node, so
     * insn must not be the first instruction.
     */
    public void addEndMethod(MethodNode node,AbstractInsnNode insn) {
        InsnList lt = new InsnList();
        lt.add(new LdcInsnNode(this.name+"++++"+node.name+"++++"+node.desc));
        String desc = "(Ljava/lang/String;)V";
        lt.add(new MethodInsnNode(INVOKESTATIC,
                "com/ixnodor/agent/core/util/Timeutils", "end",
                desc));
        node.instructions.insert(insn.getPrevious(), lt);
    }


}
