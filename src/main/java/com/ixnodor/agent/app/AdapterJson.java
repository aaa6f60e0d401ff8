/*
 * Replaces each new org.json.JSONObject(...) and new org.json.JSONArray(...) in the visited
 * class's methods with a static factory call that also receives the class name and method name.
 * For each constructor call, instruJson searches backward for the matching NEW followed by DUP and
 * removes that pair. It then pushes the two name strings before the call and turns the call into
 * INVOKESTATIC on an injector class, with a descriptor that returns the built object. The
 * rewritten class is then passed on to the held visitor.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.InsnNode;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;

import java.net.URLClassLoader;

public class AdapterJson extends ClassNode implements Opcodes {

    /**
     * 持有类
     */
    private ClassVisitor classVisitor;
    private URLClassLoader urlClassLoader;

    /**
     * 构造
     * @param classVisitor 类
     */
    public AdapterJson(ClassVisitor classVisitor, URLClassLoader classLoader) {
        super(ASM9);
        this.classVisitor = classVisitor;
        this.urlClassLoader = classLoader;
    }
    /**
     * Dotted names, compared with the call owner after its slashes are turned into dots.
     */
    private final static String JSONOBJECT = "org.json.JSONObject";
    private final static String JSONARRAY = "org.json.JSONArray";
    private final static String JSONOBJECT_METHOD = "JSONObject";
    private final static String JSONARRAY_METHOD = "JSONArray";
/**
     * 访问结束，在这里处理修改类
     */
    @Override
    public void visitEnd() {
        // instruJson always returns false, so its result is not used.
        for (MethodNode node : methods) {
            // Each method is rewritten in place; the returned flag is not used.
            instruJson(node, this.urlClassLoader);
        }

        accept(classVisitor);
    }

    /**
     * Walks the list by index while editing it. Each rewrite inserts two constants before the call
     * and removes the NEW and DUP that also lie before it, so the call stays at index i and the
     * loop continues at the right place. Returns false in every case.
     */
    public boolean instruJson(MethodNode node, URLClassLoader classLoader) {
        int i = 0;
        for (i = 0;i < node.instructions.size();i ++)
        {
            AbstractInsnNode insn = node.instructions.get(i);
            if(insn instanceof MethodInsnNode)
            {
                MethodInsnNode mInsn = (MethodInsnNode) insn;
                String mDesc = mInsn.desc;
                // 将 new JSONObject(...) 替换为静态注入方法调用，并传入类名和方法名
                if(mInsn.name.equals("<init>")&&mInsn.owner.replace("/",".").equals(JSONOBJECT))
                {
                    // Stops at the nearest earlier NEW org/json/JSONObject followed by DUP. Nested
                    // creation such as new JSONObject(new JSONObject(s).toString()) still pairs
                    // correctly: the inner constructor call comes first in the list, so its NEW
                    // and DUP are already removed when the outer call searches.
                    for(int j = i-1;j >= 0;j --)
                    {
                        AbstractInsnNode findInsn = node.instructions.get(j);
                        if(findInsn instanceof TypeInsnNode)
                        {
                            TypeInsnNode rNode = (TypeInsnNode)findInsn;
                            if(rNode.getOpcode()==NEW &&rNode.desc.equals("org/json/JSONObject")&&findInsn.getNext() instanceof InsnNode)
                            {
                                InsnNode secInsn = (InsnNode) findInsn.getNext();
                                if(secInsn.getOpcode()==DUP)
                                {
                                    InsnList lt = new InsnList();
                                    lt.add(new LdcInsnNode(this.name));
                                    lt.add(new LdcInsnNode(node.name));
                                    // The class and method names are pushed after the original
                                    // arguments, just before the call, to match the extended
                                    // descriptor below.
                                    node.instructions.insert(insn.getPrevious(), lt);


                                    mInsn.owner = "com/cloudwise/agent/app/mobile/g2/JSONObjectInjector";
                                    mInsn.setOpcode(INVOKESTATIC);
                                    mInsn.name = "JSONObjectInjector";
                                    // Example: (Ljava/lang/String;)V becomes
                                    // (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONObject;,
                                    // so the static call takes the original arguments plus the two
                                    // names and leaves the new object where NEW and DUP had left
                                    // their reference.
                                    mInsn.desc = mDesc.replace(")V","Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONObject;");
                                    // Without this removal, the two uninitialized references
                                    // pushed by NEW and DUP would stay on the stack, since the
                                    // static call now supplies the object. The DUP is removed
                                    // first because it is reached through the NEW node's link,
                                    // which ASM clears when that node is removed.
                                    node.instructions.remove(findInsn.getNext());
                                    node.instructions.remove(findInsn);
                                    // Ends the backward search after the first match, so one
                                    // constructor call removes one NEW and DUP pair.
                                    break;
                                }

                            }
                        }
                    }
                }
                // 将 new JSONArray(...) 替换为静态注入方法调用，并传入类名和方法名
                else if(mInsn.name.equals("<init>")&&mInsn.owner.replace("/",".").equals(JSONARRAY))
                {
                    // Same rewrite for JSONArray, using JSONArrayInjector and a JSONArray return
                    // type.
                    for(int j = i-1;j >= 0;j --)
                    {
                        AbstractInsnNode findInsn = node.instructions.get(j);
                        if(findInsn instanceof TypeInsnNode)
                        {
                            TypeInsnNode rNode = (TypeInsnNode)findInsn;
                            if(rNode.getOpcode()==NEW &&rNode.desc.equals("org/json/JSONArray")&&findInsn.getNext() instanceof InsnNode)
                            {
                                InsnNode secInsn = (InsnNode) findInsn.getNext();
                                if(secInsn.getOpcode()==DUP)
                                {
                                    InsnList lt = new InsnList();
                                    lt.add(new LdcInsnNode(this.name));
                                    lt.add(new LdcInsnNode(node.name));
                                    node.instructions.insert(insn.getPrevious(), lt);


                                    mInsn.owner = "com/cloudwise/agent/app/mobile/g2/JSONArrayInjector";
                                    mInsn.setOpcode(INVOKESTATIC);
                                    mInsn.name = "JSONArrayInjector";
                                    mInsn.desc = mDesc.replace(")V","Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONArray;");
                                    node.instructions.remove(findInsn.getNext());
                                    node.instructions.remove(findInsn);
                                    break;
                                }

                            }
                        }
                    }
                }
            }
        }


        return false;
    }


}
