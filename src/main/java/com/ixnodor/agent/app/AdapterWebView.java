/*
 * Rewrites an Android class, held as an ASM tree, so that WebView and WebViewClient use from the
 * platform and the X5 library goes through the CW delegate types, then hands the result to the
 * next visitor. ClassNode first collects the whole class. visitEnd then swaps a direct WebView or
 * client superclass for its delegate and prepends a delegate super call to
 * onPageStarted/onPageFinished bodies that lack one. Next it runs delegate() over every method to
 * redirect constructors, NEW types and X5 callback super calls, and to pass WebViews stored after
 * findViewById to CWWebViewUtil.addJavascriptInterface. Classes whose name ends in
 * BridgeWebViewClient also get jsbridge() and platform callback redirection, and the static maps
 * table drives the super-call injection.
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
import java.util.HashMap;

public class AdapterWebView extends ClassNode implements Opcodes {
    /**
     * Next visitor in the chain; visitEnd hands it the tree through accept, for skipped classes as
     * well as rewritten ones.
     */
    private ClassVisitor cv;
    private URLClassLoader ucl;

    /**
     * Internal names in slash form, compared against owners, NEW types, descriptors and superName
     * in the bytecode.
     */
    private static final String WEBVIEW = "android/webkit/WebView";
    private static final String WEBVIEWCLIENT = "android/webkit/WebViewClient";

    private static final String X5WEBVIEW = "com/tencent/smtt/sdk/WebView";
    private static final String X5WEBVIEWCLIENT = "com/tencent/smtt/sdk/WebViewClient";

    /**
     * Replacement types; each platform or X5 type above maps to the CW type with the same role.
     */
    private static final String CW_WEBVIEW = "com/ixnodor/agent/app/mobile/delegate/CWWebView";
    private static final String CW_WEBVIEWCLIENT = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";

    private static final String CW_X5WEBVIEW = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebView";
    private static final String CW_X5WEBVIEWCLIENT = "com/cloudwise/agent/app/mobile/delegate/x5/CWX5WebViewClient";

    /**
     * Descriptors of onPageStarted(view, url, favicon) and onPageFinished(view, url); the slot
     * counts 4 and 3 in init are this plus these reference parameters.
     */
    private static final String WEBVIEWCLIENT_START_DESC = "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V";
    private static final String WEBVIEWCLIENT_FINISH_DESC = "(Landroid/webkit/WebView;Ljava/lang/String;)V";

    private static final String X5WEBVIEWCLIENT_START_DESC = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V";
    private static final String X5WEBVIEWCLIENT_FINISH_DESC = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V";

    /**
     * Keyed by callback name followed by the owner's internal name, e.g. "onPageFinished" +
     * "android/webkit/WebViewClient"; static, so all instances share one table.
     */
    private static HashMap<String, Item> maps = new HashMap<>();

    public AdapterWebView(ClassVisitor cv, URLClassLoader ucl) {
        // ASM9 is the API level given to ClassNode.
        super(ASM9);
        this.cv = cv;
        this.ucl = ucl;
        // Each construction re-puts the same four keys, so the shared map keeps four entries.
        init();
    }

    private void init() {
        // count 4 makes the injection load this, view, url and favicon before the invokespecial.
        maps.put("onPageStartedandroid/webkit/WebViewClient", new Item("onPageStarted", WEBVIEWCLIENT, CW_WEBVIEWCLIENT, WEBVIEWCLIENT_START_DESC ,true, 4));
        maps.put("onPageStartedcom/tencent/smtt/sdk/WebViewClient", new Item("onPageStarted", X5WEBVIEWCLIENT, CW_X5WEBVIEWCLIENT, X5WEBVIEWCLIENT_START_DESC ,true, 4));
        // count 3 loads this, view and url.
        maps.put("onPageFinishedandroid/webkit/WebViewClient", new Item("onPageFinished", WEBVIEWCLIENT, CW_WEBVIEWCLIENT, WEBVIEWCLIENT_FINISH_DESC, true, 3));
        maps.put("onPageFinishedcom/tencent/smtt/sdk/WebViewClient", new Item("onPageFinished", X5WEBVIEWCLIENT, CW_X5WEBVIEWCLIENT, X5WEBVIEWCLIENT_FINISH_DESC, true, 3));
    }

    public void visitEnd() {
        // Classes in the platform and X5 packages are forwarded as read: no superclass swap,
        // super-call injection or instruction rewrite.
        if (name.startsWith("android/") || name.startsWith("com/tencent/smtt/") || name.startsWith("com/tencent/tbs/video/interfaces/")) {
            accept(cv);
            return;
        }

        // superName is null when the class has no superclass; the dot-to-slash replace lets a
        // dotted name still match the slash-form constants.
        if (superName != null) {
            String superName = this.superName.replace(".", "/");
            if (superName.equals(WEBVIEW)) {
                // Only a direct superclass is matched; the <init> owner rewrite in delegate() then
                // points the constructor's super() call at the new parent.
                this.superName = CW_WEBVIEW;
            } else if (superName.equals(WEBVIEWCLIENT)) {
                this.superName = CW_WEBVIEWCLIENT;
                // Injection runs only for direct client subclasses, and own selects the table key
                // suffix and so the delegate owner and descriptor.
                superDelegateFromItems(WEBVIEWCLIENT);
            } else if (superName.equals(X5WEBVIEW)) {
                this.superName = CW_X5WEBVIEW;
            } else if (superName.equals(X5WEBVIEWCLIENT)) {
                this.superName = CW_X5WEBVIEWCLIENT;
                superDelegateFromItems(X5WEBVIEWCLIENT);
            }
        }

        // Must run after superDelegateFromItems. That lookup needs calls that still name the original
        // owner, and delegate() rewrites X5 onPageStarted/onPageFinished owners. In the other
        // order those calls would miss and gain a second super call.
        for (MethodNode mn : methods) {
            // Tested per method, though the result depends only on the class name.
            if(name.endsWith("BridgeWebViewClient")){
                jsbridge(mn);
            }
            // Runs on every method, constructors included, so super() calls follow the superclass
            // swap above.
            delegate(mn);
        }

        // Emits the modified class to cv; changes made to the tree after this call would not reach
        // it.
        accept(cv);
    }

    private void jsbridge(MethodNode mn){
        // size() is re-read each pass, so the loop reaches the inserted checkcast and passes over
        // it, since it is not a MethodInsnNode.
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
                    // min.getPrevious().getNext() resolves to min itself, so the checkcast lands
                    // directly after getAnotherImpl and casts its result before the next call uses
                    // it.
                    mn.instructions.insert(min.getPrevious().getNext(), il);
                    mn.maxStack += 2;
                }
            }
        }
    }

    /**
     * Rewrites one method body in place. After findViewById, checkcast WebView, then a field
     * instruction with a WebView descriptor, it also injects
     * CWWebViewUtil.addJavascriptInterface(webView, class name).
     */
    private void delegate(MethodNode mn) {
        try {
            // i indexes the live list, so every insertion shifts later positions; the i += 5 jumps
            // below account for the nodes added.
            for (int i = 0; i < mn.instructions.size(); i++) {
                AbstractInsnNode ain = mn.instructions.get(i);
                if (ain instanceof MethodInsnNode) {
                    MethodInsnNode min = (MethodInsnNode) ain;
                    // Matches findViewById on any owner and with any opcode, as long as it takes
                    // an int id and returns View.
                    if (min.name.equals("findViewById") && min.desc.equals("(I)Landroid/view/View;")) {
                        AbstractInsnNode ainNextOne = ain.getNext();
                        if (ainNextOne instanceof TypeInsnNode) {
                            TypeInsnNode tin = (TypeInsnNode) ainNextOne;
                            // The checkcast must directly follow the call; any instruction in
                            // between, such as a store to a local, means no injection.
                            if (tin.desc.equals(WEBVIEW) && tin.getOpcode() == CHECKCAST) {
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    // Any field instruction with this descriptor matches; the dup
                                    // choice below tells only PUTFIELD apart, so PUTSTATIC gets a
                                    // plain DUP.
                                    if (fin.desc.equals("Landroid/webkit/WebView;")) {
                                        // The WebView is duplicated before the store (under the
                                        // object that holds the field), so whichever object or
                                        // class holds it, type 0 finds it on the stack and passes
                                        // it with the current class name.
                                        mn.instructions.insertBefore(ainNextTwo, new InsnNode(fin.getOpcode() == PUTFIELD ? DUP_X1 : DUP));
                                        // Putfield trace: [obj, wv] becomes [wv, obj, wv] after
                                        // DUP_X1, putfield leaves [wv], ldc adds the class name
                                        // such as "com/example/WebActivity", and the static call
                                        // pops both, leaving the stack as the original store did.
                                        InsnList il = addInsnList(0, fin, name, 0, false);
                                        mn.instructions.insert(ainNextTwo, il);
                                        // Raises the limit by a fixed 8, more than the one extra
                                        // slot the dup or the ldc adds.
                                        mn.maxStack += 8;
                                        // Skips six nodes counted from findViewById. Those are
                                        // the checkcast at +1, the inserted dup at +2, the field
                                        // instruction at +3 and the two inserted nodes at +4..+5;
                                        // i++ then lands on the next original instruction.
                                        i += 5;
                                    }
                                }
                            }else if(tin.desc.equals(X5WEBVIEW) && tin.getOpcode() == CHECKCAST){
                                AbstractInsnNode ainNextTwo = ainNextOne.getNext();
                                if (ainNextTwo instanceof FieldInsnNode) {
                                    FieldInsnNode fin = (FieldInsnNode) ainNextTwo;
                                    if (fin.desc.equals("Lcom/tencent/smtt/sdk/WebView;")) {
                                        // Same injection for the X5 type, with isX5 choosing the
                                        // X5 overload of addJavascriptInterface.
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
                        // Paired with the NEW rewrite further down, so the allocated type and the
                        // constructor owner agree.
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
                        // For the platform client, onPageStarted/onPageFinished super calls are
                        // redirected only in BridgeWebViewClient classes. The X5 ones below are
                        // always redirected.
                        if(name.endsWith("BridgeWebViewClient")){
                            // Redirected only when the call is an invokespecial, which the branch
                            // above already ensures.
                            min.owner = CW_WEBVIEWCLIENT;
                        }
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(WEBVIEWCLIENT)) {
                        if(name.endsWith("BridgeWebViewClient")){
                            min.owner = CW_WEBVIEWCLIENT;
                        }
                    } else if (min.name.equals("onPageStarted") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        // Example: in a direct X5 client subclass, super.onPageStarted(view, url,
                        // favicon) now calls CW_X5WEBVIEWCLIENT, the parent visitEnd set.
                        min.owner = CW_X5WEBVIEWCLIENT;
                    } else if (min.name.equals("onPageFinished") && min.owner.equals(X5WEBVIEWCLIENT)) {
                        min.owner = CW_X5WEBVIEWCLIENT;
                    }
                } else if (ain instanceof TypeInsnNode) {
                    TypeInsnNode tin = (TypeInsnNode) ain;
                    // Only NEW is rewritten; checkcasts and field or method descriptors keep
                    // naming the platform and X5 types.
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
     * already on the stack. var is read only for type 1, and isX5 picks the X5 WebView descriptor.
     */
    private InsnList addInsnList(int type, FieldInsnNode fin, String name, int var, boolean isX5) {
        InsnList il = new InsnList();

        // Types 1 and 2 push the WebView themselves; type 0, the one delegate() passes, relies on
        // the caller's dup.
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
            // Makes the static call's first parameter match the X5 WebView that is on the stack.
            desc = "(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V";
        }
        // Pops the WebView and the name and returns void, so for type 0 the list consumes exactly
        // the duplicated value.
        il.add(new MethodInsnNode(INVOKESTATIC, "com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil", "addJavascriptInterface", desc));

        return il;
    }

    /**
     * For each method named methodname, whatever its descriptor, prepends aload 0, 1, 2 and an
     * invokespecial on owner, unless the body already holds an invokespecial with that name and
     * desc. The three loads fit a two-parameter callback such as onPageFinished.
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
                        // The owner is not compared, so a super call already aimed at a delegate
                        // still stops the injection.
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
                    // insert with no anchor places the call before the method's first instruction.
                    mn.instructions.insert(il);
                    // Six is two per loaded slot, the same rule superDelegateFromItems uses.
                    mn.maxStack += 6;
                }
                exist = true;
            }
        }
    }


    /**
     * own is the client type the class directly extends and picks the table key suffix.
     */
    private void superDelegateFromItems(String own) {
        for (MethodNode mn : methods) {
            // Matched by name only; mn's descriptor is not compared with the table entry's.
            if (mn.name.equals("onPageStarted") || mn.name.equals("onPageFinished")) {
                Item item = null;
                for (int i = 0; i < mn.instructions.size(); i++) {
                    AbstractInsnNode ain = mn.instructions.get(i);
                    if (ain instanceof MethodInsnNode) {
                        MethodInsnNode min = (MethodInsnNode) ain;
                        // Any call whose name and owner form a table key counts, whatever its
                        // opcode or descriptor, e.g. an existing invokespecial
                        // android/webkit/WebViewClient.onPageFinished stops injection.
                        item = maps.get(min.name+min.owner);
                        if(item !=null){
                            break;
                        }
                    }
                }

                if(item ==null){
                   // Example: onPageFinished in a direct android/webkit/WebViewClient subclass
                   // with no such call looks up "onPageFinishedandroid/webkit/WebViewClient",
                   // loads slots 0 to 2 and invokes CWWebViewClient.onPageFinished.
                   item = maps.get(mn.name+own);
                   if(item != null){
                       InsnList il = new InsnList();
                       for(int i=0;i<item.count;i++){
                           // Slot 0 holds this and slots 1 onward the reference parameters, one
                           // slot each.
                           il.add(new VarInsnNode(ALOAD, i));
                       }
                       il.add(new MethodInsnNode(INVOKESPECIAL, item.newOwner, item.name, item.desc));
                       // Prepended, so the delegate callback runs before the override's own body.
                       mn.instructions.insert(il);
                       // Two per load: onPageStarted adds 8 and onPageFinished adds 6.
                       mn.maxStack += 2 * item.count;
                   }
                }
            }
        }
    }

    /**
     * One table entry: callback name, the owner it replaces, the delegate owner, the callback
     * descriptor and count, the number of leading local slots loaded, this included.
     */
    public class Item {
        String name;
        String oldOwner;
        String newOwner;
        String desc;
        boolean isAdd;
        int count;

        public Item(String name, String oldOwner, String newOwner, String desc, boolean isAdd, int count) {
            this.name = name;
            this.oldOwner = oldOwner;
            this.newOwner = newOwner;
            this.desc = desc;
            this.isAdd = isAdd;
            this.count = count;
        }
    }


}
