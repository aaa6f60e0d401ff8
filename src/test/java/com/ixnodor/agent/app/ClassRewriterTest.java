/*
 * Feeds the compiled fixture classes through the rewrite entry points and checks the result call
 * by call: each rewritten class is reparsed with plain ASM and type-verified by Bytecode.node
 * before its invoke instructions are compared, in order, with expected owner, name and descriptor
 * strings. One test runs every pass with logging on, one the four-argument overload and
 * main-activity marking, one the file-reading rewrite with its package exclusion, and one loads
 * and runs a rewriteBytes2 result to capture what it prints.
 */
package com.ixnodor.agent.app;

import static com.ixnodor.agent.app.Bytecode.DISPATCHER;
import static com.ixnodor.agent.app.Bytecode.G2;
import static com.ixnodor.agent.app.Bytecode.assertCalls;
import static com.ixnodor.agent.app.Bytecode.calls;
import static com.ixnodor.agent.app.Bytecode.fixture;
import static com.ixnodor.agent.app.Bytecode.loader;
import static com.ixnodor.agent.app.Bytecode.method;
import static com.ixnodor.agent.app.Bytecode.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLClassLoader;

import org.junit.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

public class ClassRewriterTest {
    /**
     * Expected calls are written as Bytecode.calls prints them: "static " for INVOKESTATIC, then
     * owner.name plus descriptor.
     */
    static final String ENTER = "static " + DISPATCHER + ".enterActivityLifeCycleMethod(Landroid/app/Activity;Ljava/lang/String;)V";
    /**
     * The exit report takes a boolean between the activity and the name; the onResume check below
     * reads its value.
     */
    static final String EXIT = "static " + DISPATCHER + ".insertActivityLifeCycleMethod(Landroid/app/Activity;ZLjava/lang/String;)V";
    static final String CW_CLIENT = "com/ixnodor/agent/app/mobile/delegate/CWWebViewClient";
    /**
     * No "static " prefix: the virtual findViewById call is kept as compiled.
     */
    static final String FIND_WEBVIEW = "android/app/Activity.findViewById(I)Landroid/view/View;";
    static final String ADD_JS = "static com/ixnodor/agent/app/mobile/delegate/CWWebViewUtil.addJavascriptInterface(Landroid/webkit/WebView;Ljava/lang/String;)V";

    private static ClassNode withLog(URLClassLoader ucl, String simpleName) throws Exception {
        // The path carries a build-folder prefix and a ./ segment, and the fixture is rewritten
        // with main activity MainActivity and the log flag on.
        String path = "build/classes/./com/example/app/" + simpleName + ".class";
        return node(ClassRewriter.rewriteBytes(ucl, path, fixture(simpleName), "MainActivity", true));
    }

    @Test
    public void rewriteBytesWithLogRunsEveryPass() throws Exception {
        URLClassLoader ucl = loader();
        ClassNode activity = withLog(ucl, "MainActivity");
        // The enter report comes before super.onCreate and the exit report after the method's own
        // code.
        assertCalls(activity, "onCreate", ENTER, "special android/app/Activity.onCreate(Landroid/os/Bundle;)V",
                "com/example/app/MainActivity.setTitle(Ljava/lang/CharSequence;)V", EXIT);
        // MainActivity declares no onStart, so this whole method, a super call between the two
        // reports, is added by the rewrite.
        assertCalls(activity, "onStart", ENTER, "special android/app/Activity.onStart()V", EXIT);
        assertCalls(activity, "onClick", "static " + DISPATCHER + ".onClickEvent(Ljava/lang/Object;Landroid/view/View;)V",
                "android/view/View.setEnabled(Z)V");
        // The JVM refuses code in an abstract method.
        assertEquals(0, method(withLog(ucl, "BaseClick"), "onClick", null).instructions.size());

        // The init report runs before the superclass onCreate.
        assertCalls(withLog(ucl, "App"), "onCreate", "static " + DISPATCHER + ".IxnodorInit(Landroid/content/Context;)V",
                "special android/app/Application.onCreate()V");

        ClassNode calls = withLog(ucl, "Calls");
        assertCalls(calls, "http", "static " + G2 + "HttpInjector.openConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        assertCalls(calls, "proxy", "static " + G2 + "HttpInjector.openConnectionWithProxy(Ljava/net/URL;Ljava/net/Proxy;)Ljava/net/URLConnection;");
        assertCalls(calls, "execute", "static " + G2 + "HttpInjector.execute(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;");
        // The Api-owned call and the plain HttpClient call come out identical.
        assertEquals(calls(calls, "execute"), calls(calls, "direct"));
        assertCalls(calls, "bitmap", "static " + G2 + "BitmapInjector.decodeFile(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Landroid/graphics/Bitmap;");
        assertCalls(calls, "json", "static " + G2 + "JSONObjectInjector.JSONObjectInjector(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lorg/json/JSONObject;");
        assertCalls(calls, "sql", "static " + G2 + "SQLiteDatabaseInjector.execSQL(Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;)V");
        assertCalls(calls, "socket", "static " + G2 + "SocketInjector.connect(Ljava/net/Socket;Ljava/net/SocketAddress;)V");
        assertCalls(calls, "okhttp", "static " + G2 + "HttpInjector.open(Lcom/squareup/okhttp/OkHttpClient;Ljava/net/URL;)Ljava/net/HttpURLConnection;");

        ClassNode worker = withLog(ucl, "Worker");
        assertCalls(worker, "run", "static " + DISPATCHER + ".IxnodorThreadStart()V",
                "static " + DISPATCHER + ".IxnodorThreadEnd(Ljava/lang/String;Ljava/lang/String;)V");
        // Worker declares no start either; the added one reports the thread object and then calls
        // Thread.start with INVOKESPECIAL.
        assertCalls(worker, "start", "static " + DISPATCHER + ".IxnodorThreadStart(Ljava/lang/Object;)V", "special java/lang/Thread.start()V");

        // The typed doInBackground is reported once; the bridge the compiler adds only calls it.
        ClassNode task = withLog(ucl, "Task");
        assertEquals("static " + DISPATCHER + ".IxnodorThreadStart()V", calls(task, "doInBackground").get(0));
        assertTrue(calls(task, "doInBackground").contains("static " + DISPATCHER + ".IxnodorThreadEnd(Ljava/lang/String;Ljava/lang/String;)V"));
        // The bridge is told apart by its Object-typed descriptor.
        for (AbstractInsnNode insn : method(task, "doInBackground", "([Ljava/lang/Object;)Ljava/lang/Object;").instructions) {
            assertFalse(insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(DISPATCHER));
        }

        assertEquals(CW_CLIENT, withLog(ucl, "Client").superName);
        // A client it creates and the calls on another client's type still verify.
        assertEquals(CW_CLIENT, withLog(ucl, "BridgeWebViewClient").superName);
        // findViewById stays and the static addJavascriptInterface call follows; the cast between
        // them is not a call, so it is not listed.
        assertCalls(withLog(ucl, "Pages"), "share", FIND_WEBVIEW, ADD_JS);

        byte[] own = fixture("Plain");
        // A path under the agent's own package comes back as the very same array, not a copy.
        assertSame(own, ClassRewriter.rewriteBytes(ucl, "com/ixnodor/agent/app/Plain.class", own, null, true));
    }

    @Test
    public void rewriteBytesRunsTheJsPassAndMarksTheMainActivity() throws Exception {
        URLClassLoader ucl = loader();
        // The four-argument overload, without the log flag.
        ClassNode client = node(ClassRewriter.rewriteBytes(ucl, "com/example/app/Client.class", fixture("Client"), "MainActivity"));
        assertEquals(CW_CLIENT, client.superName);
        assertCalls(client, "onPageFinished", "special " + CW_CLIENT + ".onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V",
                "android/webkit/WebView.setTag(Ljava/lang/Object;)V");
        ClassNode bridge = node(ClassRewriter.rewriteBytes(ucl, "com/example/app/BridgeWebViewClient.class", fixture("BridgeWebViewClient"), "MainActivity"));
        // In onPageFinished the calls run super.onPageFinished, getAnotherImpl,
        // WebViewClient.onPageFinished, then onPageStarted at index 3; the call on the other
        // client keeps its WebViewClient owner.
        assertEquals("android/webkit/WebViewClient.onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                calls(bridge, "onPageFinished").get(3));
        assertCalls(node(ClassRewriter.rewriteBytes(ucl, "com/example/app/Pages.class", fixture("Pages"), "MainActivity")), "share", FIND_WEBVIEW, ADD_JS);

        // Only the main activity gets an onResume, and its exit reports say so.
        ClassNode main = node(ClassRewriter.rewriteBytes(ucl, "com/example/app/MainActivity.class", fixture("MainActivity"), "MainActivity"));
        assertCalls(main, "onResume", ENTER, "special android/app/Activity.onResume()V", EXIT);
        // Instruction 6 of the added onResume, counting the tree's labels and line numbers, is an
        // LDC of 1, which the test takes as the exit report's main-activity flag.
        assertEquals(1, ((org.objectweb.asm.tree.LdcInsnNode) method(main, "onResume", "()V").instructions.get(6)).cst);
        ClassNode other = node(ClassRewriter.rewriteBytes(ucl, "com/example/app/MainActivity.class", fixture("MainActivity"), "OtherActivity"));
        // With another main activity name, no onResume is added at all.
        assertTrue(other.methods.stream().noneMatch(m -> m.name.equals("onResume")));
    }

    @Test
    public void rewriteReadsTheClassFileAndSkipsExcludedPackages() throws Exception {
        URLClassLoader ucl = loader();
        String root = Bytecode.CLASSES.toString();
        // rewrite takes the class root and the file's full path and reads the bytes itself.
        ClassNode activity = node(ClassRewriter.rewrite(ucl, root, root + "/com/example/app/MainActivity.class"));
        assertEquals(ENTER, calls(activity, "onCreate").get(0));
        assertEquals("static " + DISPATCHER + ".onClickEvent(Ljava/lang/Object;Landroid/view/View;)V", calls(activity, "onClick").get(0));

        // Classes of the agent's own package give null instead of bytes.
        assertNull(ClassRewriter.rewrite(ucl, root, root + "/com/ixnodor/agent/app/ClassRewriter.class"));
    }

    @Test
    public void rewriteBytes2PrintsALabelOnEveryMethodEntry() throws Exception {
        byte[] bytes = ClassRewriter.rewriteBytes2(loader(), "com/example/app/Plain.class", fixture("Plain"), null, false);
        // The subclass exposes the protected defineClass; defining locally lets the rewritten
        // Plain load even though the parent loader also has the fixture.
        var loader = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define(byte[] b) {
                return defineClass(null, b, 0, b.length);
            }
        };
        // Verifying first turns a broken method into an analyzer error instead of a VerifyError at
        // load time.
        node(bytes);
        Runnable plain = (Runnable) loader.define(bytes).getConstructor().newInstance();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the label and restored in finally, so a failing run
        // leaves the console as it was.
        System.setOut(new PrintStream(printed, true));
        try {
            plain.run();
        } finally {
            System.setOut(out);
        }
        // The label is class, method and descriptor joined by "++++"; trim drops the println line
        // end.
        assertEquals("com/example/app/Plain++++run++++()V", printed.toString().trim());
    }
}
