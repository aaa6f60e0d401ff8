/*
 * Rewrites an Android class, held as an ASM tree, so that WebView and WebViewClient use from the
 * platform and the X5 library goes through the CW delegate types, then hands it to the next
 * visitor. visitEnd passes platform and X5 packages through and swaps a direct WebView or client
 * superclass for its delegate. It then calls superDelegate before running delegate() over every
 * method, so the super call it injects with the original owner is retargeted to the delegate.
 * delegate() also rewrites constructors and NEW types and adds addJavascriptInterface calls after
 * findViewById stores, and bridge client classes get jsbridge() as well.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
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

/**
 * This variant injects only onPageFinished super calls, through superDelegate. It redirects client
 * callback super calls in every class, not just bridge clients.
 */
public class AdapterWebView_back extends ClassNode implements Opcodes {
    /**
     * Next visitor; it receives the tree through accept at the end of visitEnd.
     */
    private ClassVisitor cv;
    private URLClassLoader ucl;

    /**
     * Internal names in slash form, compared against owners, NEW types, descriptors and superName.
     */
    private static final String WEBVIEW = "android/webkit/WebView";
    private static final String WEBVIEWCLIENT = "android/webkit/WebViewClient";

    private static final String X5WEBVIEW = "com/tencent/smtt/sdk/WebView";
    private static final String X5WEBVIEWCLIENT = "com/tencent/smtt/sdk/WebViewClient";

    /**
     * Delegate types, each replacing the platform or X5 type with the same role.
     */
    private static final String CW_WEBVIEW = "com/ixnodor/agent/app/mobile/delegate/CWWebView";
    private static final String CW_WEBVIEWCLIENT = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";

    private static final String CW_X5WEBVIEW = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebView";
    private static final String CW_X5WEBVIEWCLIENT = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";

    public AdapterWebView_back(ClassVisitor cv, URLClassLoader ucl) {
        // ASM9 is the API level given to ClassNode.
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
    }

    public void visitEnd() {
        // Platform and X5 library packages are forwarded with no change.
        if (name.startsWith("android/") || name.startsWith("com/tencent/smtt/") || name.startsWith("com/tencent/tbs/video/interfaces/")) {
            accept(cv);
            return;
        }

        if (superName != null) {
            // Dots become slashes so a dotted name still matches the constants; superName is null
            // when the class has no superclass.
            String superName = this.superName.replace(".", "/");
            if (superName.equals(WEBVIEW)) {
                // Only a direct superclass is swapped; delegate() rewrites the constructor's
                // super() owner to match.
                this.superName = CW_WEBVIEW;
            } else if (superName.equals(WEBVIEWCLIENT)) {
                this.superName = CW_WEBVIEWCLIENT;
                // Passes the platform owner; delegate(), run afterward on every method, rewrites
                // this invokespecial to CW_WEBVIEWCLIENT, so the injected call ends on the new
                // parent. Calling delegate() first would leave it on the platform class.
                superDelegate(WEBVIEWCLIENT, "onPageFinished", "(Landroid/webkit/WebView;Ljava/lang/String;)V");
            } else if (superName.equals(X5WEBVIEW)) {
                this.superName = CW_X5WEBVIEW;
            } else if (superName.equals(X5WEBVIEWCLIENT)) {
                this.superName = CW_X5WEBVIEWCLIENT;
                // X5 form: the descriptor takes the X5 WebView, and delegate() later retargets the
                // owner to CW_X5WEBVIEWCLIENT.
                superDelegate(X5WEBVIEWCLIENT, "onPageFinished", "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V");
            }
        }

        for (MethodNode mn : methods) {
            // A name test only; every method of a bridge client class is scanned.
            if(name.endsWith("BridgeWebViewClient")){
                jsbridge(mn);
            }
            delegate(mn);
        }

        // Emits the modified class to cv.
        accept(cv);
    }

    private void jsbridge(MethodNode mn){
        // Re-reading size() lets the loop reach the inserted checkcast, which it passes over as it
        // is not a MethodInsnNode.
        for (int i = 0; i < mn.instructions.size(); i++) {
            AbstractInsnNode ain = mn.instructions.get(i);
            if (ain instanceof MethodInsnNode) {
                MethodInsnNode min = (MethodInsnNode) ain;
                if (min.name.equals("getAnotherImpl") && min.getOpcode() == INVOKEVIRTUAL && min.desc.equals("()Landroid/webkit/WebViewClient;")) {
                    /***
                     * 兼容jsbridge框架  --->  getAnotherImpl()：当使用jsbridge.js时，即继承com.ixnodor.agent.app.mobile.delegate.CWWebViewClient时，
                     * 在onpagefinish的情况下，在最后一行加checkcast android/webkit/WebViewClient
                     *     原始
                     *      invokevirtual    #167                // Method com/ixnodor/agent/app/mobile/delegate/CWWebViewClient.onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V
                     *      aload_0
                     *      aload_1
                     *      aload_2
                     *      invokevirtual    #168                // Method com/ixnodor/agent/app/mobile/delegate/CWWebViewClient.getAnotherImpl:()Landroid/webkit/WebViewClient;
                     *      invokevirtual    #163                // Method android/webkit/WebViewClient.onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V
                     *    修改后
                     *      invokevirtual    #167                // Method com/ixnodor/agent/app/mobile/delegate/CWWebViewClient.onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V
                     *      aload_0
                     *      aload_1
                     *      aload_2
                     *      invokevirtual    #168                // Method com/ixnodor/agent/app/mobile/delegate/CWWebViewClient.getAnotherImpl:()Landroid/webkit/WebViewClient;
                     *     +checkcast        #179                // class android/webkit/WebViewClient
                     *      invokevirtual    #163                // Method android/webkit/WebViewClient.onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V
                     */
                    InsnList il = new InsnList();
                    il.add(new TypeInsnNode(CHECKCAST, WEBVIEWCLIENT));
                    // The anchor resolves to min itself, placing the checkcast directly after
                    // getAnotherImpl so its result is cast before the next call uses it.
                    mn.instructions.insert(min.getPrevious().getNext(), il);
                    mn.maxStack += 2;
                }
            }
        }
    }

    private void delegate(MethodNode mn) {
        try {
            // Indices follow the live list, so inserted nodes shift positions; the i += 5 jumps
            // skip them.
            for (int i = 0; i < mn.instructions.size(); i++) {
                AbstractInsnNode ain = mn.instructions.get(i);
                if (ain instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) ain;
                    // Any owner and opcode match; only the name and the int-to-View descriptor are
                    // checked.
                    if (min.name.equals("findViewById") && min.desc.equals("(I)Landroid/view/View;")) {
                        AbstractInsnNode ainNextOne = ain.getNext();
                        if (ainNextOne instanceof TypeInsnNode) {
                            TypeInsnNode tin = (TypeInsnNode) ainNextOne;
                            // The checkcast must directly follow the call, or nothing is injected.
                            if (tin.desc.equals(WEBVIEW) && tin.getOpcode() == CHECKCAST) {
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    if (fin.desc.equals("Landroid/webkit/WebView;")) {
                                        // For putfield, [obj, wv] becomes [wv, obj, wv], so the
                                        // store leaves one WebView for the injected call;
                                        // putstatic needs only DUP.
                                        mn.instructions.insertBefore(ainNextTwo, new InsnNode(fin.getOpcode() == PUTFIELD ? DUP_X1 : DUP));
                                        // Pushes the class name, e.g. "com/example/WebActivity",
                                        // and calls addJavascriptInterface, which pops both,
                                        // leaving the stack as the original store did.
                                        InsnList il = addInsnList(0, fin, name, 0, false);
                                        mn.instructions.insert(ainNextTwo, il);
                                        // Fixed headroom, more than the dup or the ldc adds.
                                        mn.maxStack += 8;
                                        // The WebView is duplicated before the store, so type 0
                                        // finds it on the stack. Skips findViewById, the checkcast,
                                        // the dup, the field instruction and the two inserted
                                        // nodes, six in all, counting the loop's i++.
                                        i += 5;
                                    }
                                }
                            }else if(tin.desc.equals(X5WEBVIEW) && tin.getOpcode() == CHECKCAST){
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    if (fin.desc.equals("Lcom/tencent/smtt/sdk/WebView;")) {
                                        // X5 form of the same injection; isX5 picks the X5
                                        // descriptor for the static call.
                                        mn.instructions.insertBefore(ainNextTwo, new InsnNode(fin.getOpcode() == PUTFIELD ? DUP_X1 : DUP));
                                        InsnList il = addInsnList(0, fin, name, 0, true);
                                        mn.instructions.insert(ainNextTwo, il);
                                        mn.maxStack += 8;
                                        // Same six-node skip as the platform branch.
                                        i += 5;
                                    }
                                }
                            }
                        }

                    } else if (min.name.equals("<init>") && min.owner.equals(WEBVIEW)) {
                        // Paired with the NEW rewrite below so the allocated type matches the
                        // constructor owner.
                        min.owner = CW_WEBVIEW;
                    }else if (min.name.equals("<init>") && min.owner.equals(X5WEBVIEW)){
                        min.owner = CW_X5WEBVIEW;
                    }else if (min.name.equals("<init>") && min.owner.equals(WEBVIEWCLIENT)) {
                        min.owner = CW_WEBVIEWCLIENT;
                    }else if (min.name.equals("<init>") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        min.owner = CW_X5WEBVIEWCLIENT;
                    }else if (min.getOpcode() != INVOKESPECIAL) {
                        // A virtual call keeps its owner, as its receiver may be any client.
                    }else if (min.name.equals("onPageStarted") && min.owner.equals(WEBVIEWCLIENT)) {
                        // Callback super calls on the platform client are redirected in every
                        // class here.
                        min.owner = CW_WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(WEBVIEWCLIENT)) {
                        // This also catches the call superDelegate prepended, which was built with
                        // the platform owner.
                        min.owner = CW_WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageStarted") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        // Example: super.onPageStarted(view, url, favicon) owned by the X5 client
                        // becomes a call on CW_X5WEBVIEWCLIENT.
                        min.owner = CW_X5WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        min.owner = CW_X5WEBVIEWCLIENT;
                    }
                } else if (ain instanceof TypeInsnNode) {
                    TypeInsnNode tin = (TypeInsnNode) ain;
                    // Only NEW is rewritten; checkcasts and field or method descriptors keep the
                    // platform and X5 types.
                    if (tin.getOpcode() == NEW && tin.desc.equals(WEBVIEW)) {
                        tin.desc = CW_WEBVIEW;
                    }else if (tin.getOpcode() == NEW && tin.desc.equals(X5WEBVIEW)){
                        tin.desc = CW_X5WEBVIEW;
                    }else if (tin.getOpcode() == NEW && tin.desc.equals(WEBVIEWCLIENT)){
                        tin.desc = CW_WEBVIEWCLIENT;
                    }else if (tin.getOpcode() == NEW && tin.desc.equals(X5WEBVIEWCLIENT)){
                        tin.desc = CW_X5WEBVIEWCLIENT;
                    }
                }
            }
        } catch (Exception e) {
            // leave the remaining instructions of this method untouched
        }
    }

    /**
     * Emits: push WebView, ldc name, invokestatic addJavascriptInterface. Type 1 pushes local var;
     * type 2 pushes fin's field read from local 0; any other type pushes nothing, for a WebView
     * already on the stack. isX5 selects the X5 descriptor.
     */
    private InsnList addInsnList(int type, FieldInsnNode fin, String name, int var, boolean isX5) {
        InsnList il = new InsnList();

        // Type 0, the one delegate() passes, adds nothing here and uses the value its caller
        // duplicated.
        if (type == 1) {
            il.add(new VarInsnNode(ALOAD, var));
        } else if (type == 2) {
            il.add(new VarInsnNode(ALOAD, 0));
            il.add(new FieldInsnNode(GETFIELD, fin.owner, fin.name, fin.desc));
        }

        // The current class's internal name in slash form, as a string constant.
        il.add(new LdcInsnNode(name));
        String desc = "(Landroid/webkit/WebView;Ljava/lang/String;)V";
        if(isX5){
            desc = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V";
        }
        // Pops the WebView and the name and returns void.
        il.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil", "addJavascriptInterface", desc));

        return il;
    }

    /**
     * For each method named methodname, whatever its descriptor, prepends aload 0, 1, 2 and an
     * invokespecial on owner, unless the body already holds an invokespecial with the same name
     * and desc. The three loads fit a this-plus-two-parameter call.
     */
    private void superDelegate(String owner, String methodname, String desc) {
        boolean exist = false;
        for (MethodNode mn : methods) {
            if (mn.name.equals(methodname)) {
                boolean superMethodExist = false;
                for (int i = 0; i < mn.instructions.size(); i++) {
                    AbstractInsnNode ain = mn.instructions.get(i);
                    if (ain instanceof MethodInsnNode) {
                        MethodInsnNode min = (MethodInsnNode) ain;
                        // The owner is not compared, so a super call to either the platform client
                        // or a delegate stops injection.
                        if(min.name.equals(methodname) && min.desc.equals(desc) && min.getOpcode() == INVOKESPECIAL){
                            superMethodExist = true;
                            break;
                        }
                    }
                }
                if (!superMethodExist) {
                    InsnList il = new InsnList();
                    il.add(new VarInsnNode(ALOAD, 0));
                    il.add(new VarInsnNode(ALOAD, 1));
                    il.add(new VarInsnNode(ALOAD, 2));
                    il.add(new MethodInsnNode(INVOKESPECIAL, owner, methodname, desc));
                    // Inserting with no anchor places the call before the method's first
                    // instruction.
                    mn.instructions.insert(il);
                    // Two per loaded slot.
                    mn.maxStack += 6;
                }
                exist = true;
            }
        }
    }

    /**
     * Holds a callback name, its old and new owner, its descriptor and a slot count, with only the
     * default constructor.
     */
    class Item {
        String name;
        String oldOwner;
        String newOwner;
        String desc;
        int count;
    }
}
