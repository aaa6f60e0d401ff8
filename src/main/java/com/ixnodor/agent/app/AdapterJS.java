/*
 * Rewrites classes that use Android WebView and WebViewClient so they use the agent's CWWebView
 * and CWWebViewClient delegates. Classes under android/ pass through untouched; in any other class
 * a direct WebViewClient or WebView superclass is replaced. delegate then scans every method,
 * retargeting NEW and constructor calls and inserting CWWebViewUtil.addJavascriptInterface after a
 * WebView obtained by findViewById is stored. Replaced WebViewClient subclasses also get a super
 * call at the start of onPageFinished when the method lacks one, and classes whose names end in
 * BridgeWebViewClient get a cast after getAnotherImpl. All edits happen in visitEnd before the
 * tree is written to the held visitor.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.Type;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.FieldInsnNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.InsnNode;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.TypeInsnNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JS 类处理，主要处理 JS Bridge代码
 */
public class AdapterJS extends ClassNode implements Opcodes {

    /**
     * Maps a method descriptor to the callback name that interestedMethod checks; filled with one
     * pair in the constructor. Because it is keyed by descriptor, two callbacks sharing a
     * descriptor could not both be listed.
     */
    private Map<String, String> desc2name = new HashMap<String, String>();

    /**
     * 持有类
     */
    private ClassVisitor classVisitor;
    private URLClassLoader urlClassLoader;

    /**
     * 构造
     * @param classVisitor 类
     */
    public AdapterJS(ClassVisitor classVisitor, URLClassLoader classLoader) {
        super(ASM9);
        this.classVisitor = classVisitor;
        this.urlClassLoader = classLoader;
        desc2name.put("(Landroid/webkit/WebView;Ljava/lang/String;)V", "onPageFinished");
    }

    /**
     * 访问结束，在这里处理修改类
     */
    @Override
    public void visitEnd() {
        // Framework classes keep their superclass and calls.
        if(this.name.startsWith("android/")){
            accept(classVisitor);
            return;
        }
        boolean interestedSubClass = false;
        // superName may be replaced below, and interestedMethod needs the original value to choose
        // the owner of its super call.
        String superNameOri = this.superName;
        if (this.superName != null) {
            if (this.superName.equals("android/webkit/WebViewClient")
                    && !this.name.startsWith("com/tencent/smtt/")) {
                this.superName = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
                // Only a replaced WebViewClient superclass, outside the excluded package prefix,
                // turns on the onPageFinished check; a WebView subclass only has its superclass
                // changed.
                interestedSubClass = true;
            } else if (this.superName.equals("android/webkit/WebView")) {
                this.superName = "com/ixnodor/agent/app/mobile/delegate/CWWebView";
            }
        }
        for (MethodNode node : methods) {
            // 自有对象的特殊处理
            if(this.name.endsWith("BridgeWebViewClient"))
            {
                jsbridge(node);
            }
            // 符合条件的子类开始处理
            if(interestedSubClass)
            {
                interestedMethod(node, superNameOri);
            }
            // delegate runs for every method of every non-framework class, not just for WebView
            // subclasses.
            delegate(node);
        }

        try
        {
            // An exception during accept is printed together with the class name and rethrown, so
            // the caller does not go on with a partly written class.
            accept(classVisitor);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("=========="+this.name);
            throw e;
        }

    }

    /**
     * For each INVOKEVIRTUAL getAnotherImpl()Landroid/webkit/WebViewClient; call, a CHECKCAST to
     * CWWebViewClient is inserted right after it. The loop index then reaches the inserted cast,
     * which is not a method call, so each match is handled once.
     */
    private void jsbridge(MethodNode node)
    {
        for(int i =0;i<node.instructions.size();i++)
        {
            AbstractInsnNode insn = node.instructions.get(i);
            if(insn instanceof MethodInsnNode)
            {
                MethodInsnNode mInsn = (MethodInsnNode) insn;
                if(mInsn.name.equals("getAnotherImpl") && mInsn.getOpcode()==INVOKEVIRTUAL &&  mInsn.desc.equals("()Landroid/webkit/WebViewClient;"))
                {
                    InsnList lt = new InsnList();
                    lt.add(new TypeInsnNode(CHECKCAST,"com/ixnodor/agent/app/mobile/delegate/" +"CWWebViewClient"));
                    // getPrevious().getNext() is mInsn itself, so the cast goes directly after the
                    // call.
                    node.instructions.insert(mInsn.getPrevious().getNext(), lt);
                    node.maxStack+=2;
                }
            }
        }
    }
    /**
     * A single pass that retargets WebView and WebViewClient creation and records where a WebView
     * returned by findViewById is stored. owner is set by the first relevant constructor call,
     * setWebViewClient call, NEW or cast, and serves only as a marker that something relevant was
     * seen. insn is the node after the matched cast, used as the anchor for the injection.
     */
    private void delegate(MethodNode node)
    {
        boolean lastInsIsCheckcast=false;
        boolean foundTheWayOfReference=false;
        int varIndWebview=-1;
        FieldInsnNode webviewFieldNode=null;
        String owner=null;
        AbstractInsnNode insn = null;
        for(int i =0;i<node.instructions.size();i++)
        {
            AbstractInsnNode current = node.instructions.get(i);
            // 典型案例开始，如果以typeinsn开始
            // NEW android/webkit/WebView
            // DUP
            // ALOAD 1 -----------
            // LDC ""
            // ICONST_1
            // INVOKESPECIAL android/webkit/WebView.<init> (Landroid/content/Context;Ljava/lang/String;Z)V
            // ASTORE 2
            if(current instanceof MethodInsnNode) // 替换WebViewClient和WebView相关的方法调用
            {
                MethodInsnNode mInsn = (MethodInsnNode) current;
                // Super and constructor calls owned by WebViewClient are retargeted, except in
                // com/tencent/smtt/ classes. A virtual call keeps its owner, as its receiver may be
                // any WebViewClient.
                if(mInsn.owner.equals("android/webkit/WebViewClient")&&mInsn.getOpcode()==INVOKESPECIAL&&!this.name.startsWith("com/tencent/smtt/")) // 非腾讯处理，腾讯的添加全部会出错
                {
                    mInsn.owner = "com/ixnodor/agent/app/mobile/delegate/" +"CWWebViewClient";
                }
                if(mInsn.owner.equals("android/webkit/WebView")&&mInsn.name.equals("<init>")) // 所有WebView的对象创建全部包含<init>的关键字，一旦找到将owner全部替换，类似NEW对象的效果
                {
                    // The NEW below is retargeted too, so the pair stays consistent; this also
                    // covers the super constructor call in a WebView subclass, matching the
                    // superclass swap in visitEnd.
                    mInsn.owner = "com/ixnodor/agent/app/mobile/delegate/" +"CWWebView";
                    if(owner==null) // 仅拿第一个找到的参数，假设在当前方法内仅存在一个，或者全存在多个，但是调用相同的类名
                        owner = mInsn.owner;
                }
                // setWebViewClient only marks the method as WebView-related; the call itself is
                // left unchanged.
                if(mInsn.owner.equals("android/webkit/WebView")&&mInsn.name.equals("setWebViewClient"))
                {
                    if(owner==null) // 仅拿第一个找到的参数，假设在当前方法内仅存在一个，或者全存在多个，但是调用相同的类名
                        owner = mInsn.owner;
                }
            }
            else if(current instanceof TypeInsnNode) // 创建WebViewClient的对象，对象替换
            {
                TypeInsnNode tINode = (TypeInsnNode)current;
                // Only NEW is retargeted, so a cast or instanceof keeps the framework type; a
                // CHECKCAST to WebView can then be matched below.
                if(tINode.desc.equals("android/webkit/WebViewClient")&&tINode.getOpcode()==NEW&&!this.name.startsWith("com/tencent/smtt/")) // 非腾讯处理，腾讯的添加全部会出错
                {
                    tINode.desc = "com/ixnodor/agent/app/mobile/delegate/" +"CWWebViewClient";
                }
                else if(tINode.desc.equals("android/webkit/WebView")&&tINode.getOpcode()==NEW)
                {
                    tINode.desc = "com/ixnodor/agent/app/mobile/delegate/" +"CWWebView";
                    if(owner==null) // 仅拿第一个找到的参数，假设在当前方法内仅存在一个，或者全存在多个，但是调用相同的类名
                        owner = tINode.desc;
                }
                // 典型案例开始，如果以typeinsn开始
                // ALOAD 3
                // LDC 2131100173
                // INVOKEVIRTUAL android/view/View.findViewById (I)Landroid/view/View;
                // CHECKCAST android/webkit/WebView
                // ASTORE 2
                if(tINode.getOpcode()==CHECKCAST&&!foundTheWayOfReference)
                    if(tINode.desc.equals("android/webkit/WebView"))
                    {
                        // 检查现流程，如果前一个节点是findViewById调用，继续走；否则跳过
                        if(i-1>=0&&node.instructions.get(i-1) instanceof MethodInsnNode&&((MethodInsnNode)node.instructions.get(i-1)).name.equals("findViewById"))
                        {
                            // The flag makes the following instruction be read for its field or
                            // slot; continue keeps the cast itself out of that check.
                            lastInsIsCheckcast = true;
                            // The node after the cast is the store; the injected code is placed
                            // after it, once the WebView has been saved.
                            insn = node.instructions.get(i+1);
                            if(owner==null)
                                owner=tINode.desc;
                            continue;
                        }
                    }
            }
            // Only the instruction right after the cast is examined; if it is neither a field nor
            // a variable instruction, the search still ends and no injection happens, because both
            // markers stay unset.
            if(lastInsIsCheckcast&&!foundTheWayOfReference) // CHECKCAST之后的指令，获取保存WebView的字段或变量
            {
                if(current instanceof FieldInsnNode)
                {
                    webviewFieldNode = (FieldInsnNode)current;
                }
                else if(current instanceof VarInsnNode)
                {
                    VarInsnNode vNode = (VarInsnNode)current;
                    // The slot written here is loaded again after the store to pass the WebView to
                    // the helper.
                    varIndWebview=vNode.var;
                }
                lastInsIsCheckcast = false;
                foundTheWayOfReference=true;
            }
        }
        // 准备js的注入，插入到保存WebView的指令之后
        if(insn!=null&&owner!=null&&(webviewFieldNode!=null||varIndWebview>-1)) // 找不到插入位置或WebView引用时，不插入相关逻辑
        {
            InsnList lt = new InsnList();
            // For a field the WebView is duplicated before the store (under the object that holds
            // the field), so it stays on the stack whichever object or class holds it; a local is
            // loaded from the stored slot.
            if(webviewFieldNode!=null) // 通过字段的方式查找对象
            {
                // Example: before PUTFIELD the stack is objectref, webview; DUP_X1 makes it
                // webview, objectref, webview, so one webview is left after the store for the
                // call. PUTSTATIC has only the webview on the stack, so DUP is enough.
                node.instructions.insertBefore(insn, new InsnNode(webviewFieldNode.getOpcode()==PUTFIELD ? DUP_X1 : DUP));
            }
            else // 通过局部变量的方式查找
            {
                lt.add(new VarInsnNode(ALOAD, varIndWebview));
            }
            String utilClass = "com/ixnodor/agent/app/mobile/delegate/"+"CWWebViewUtil";
            // The current class name is the String argument of addJavascriptInterface.
            lt.add(new LdcInsnNode(this.name));
            lt.add(new MethodInsnNode(INVOKESTATIC,utilClass,"addJavascriptInterface","(Landroid/webkit/WebView;Ljava/lang/String;)V"));
            node.instructions.insert(insn, lt);
            node.maxStack+=4;
        }
    }

    /**
     * 如果回调方法内没有调用同名方法，在开头插入父类方法的调用
     */
    private void interestedMethod(MethodNode node,String superNameOri) {
        String superClassName = superNameOri;
        if (superNameOri.equals("android/webkit/WebViewClient")
                && !this.name.startsWith("com/tencent/smtt/")) // 非腾讯处理，腾讯的添加全部会出错
        {
            // interestedMethod is only called when the same condition held in visitEnd, so the
            // owner here is the delegate class that replaced the superclass.
            superClassName =  "com/ixnodor/agent/app/mobile/delegate/"+"CWWebViewClient";
        }

        InsnList lt;
        Iterator<String> it = desc2name.keySet().iterator();
        while (it.hasNext()) {
            String desc = it.next();
            String name = desc2name.get(desc);
            // Both name and descriptor must match, e.g. onPageFinished with (WebView, String)V; an
            // overload with another descriptor is left alone.
            if (!desc.equals(node.desc) || !name.equals(node.name))
                continue;
            // Any call with the same name and descriptor counts, whatever its owner or opcode, so
            // calling onPageFinished on another object also suppresses the insertion.
            boolean superCalled = superCalled(node.instructions, name, desc);
            if (superCalled)
                continue;
            lt = new InsnList();
            Type[] argumentTypes = Type.getArgumentTypes(desc);
            lt.add(new VarInsnNode(ALOAD, 0));
            // One ALOAD per argument fits the listed descriptor, whose two arguments are both
            // references in slots 1 and 2.
            for (int i = 1; i <= argumentTypes.length; i++)
                lt.add(new VarInsnNode(ALOAD, i));
            lt.add(new MethodInsnNode(INVOKESPECIAL, superClassName, name, desc));
            // Inserted at the head, so the super call runs before the callback's own code.
            node.instructions.insert(lt);
            node.maxStack+=4;
        }
    }

    /**
     * Linear scan of all instructions; returns true at the first name and descriptor match.
     */
    private boolean superCalled(InsnList instructions, String name, String desc) {
        // 检查是否已调用同名同描述的方法
        for (int i = 0; i < instructions.size(); ++i) {
            AbstractInsnNode insn = instructions.get(i);
            if (insn instanceof MethodInsnNode) {
                MethodInsnNode mNode = (MethodInsnNode) insn;
                if (mNode.name.equals(name) && mNode.desc.equals(desc))
                    return true;
            }
        }
        return false;
    }
}
