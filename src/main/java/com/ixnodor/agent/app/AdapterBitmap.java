/*
 * Redirects every call to a listed BitmapFactory decode method, in any class passed through, to a
 * static method of the same name on an injector class. Before each matched call it pushes the
 * BitmapFactory class name and the decode method name. It then widens the call's descriptor with
 * two String parameters to match. visitEnd applies this to each method and then forwards the
 * class.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.LdcInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdapterBitmap extends ClassNode implements Opcodes {

	private ClassVisitor cv;
	private URLClassLoader ucl;
	
	private static String extendsClassName = "android.graphics.BitmapFactory";
	/**
	 * Keys are the method name followed by the descriptor, so only the listed overloads match.
	 */
	private static Map<String, Integer> bitmapMethods = new HashMap<String, Integer>(12);
	
	
	static{
		bitmapMethods.put("decodeFile(Ljava/lang/String;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeFile(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeResource(Landroid/content/res/Resources;I)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeResource(Landroid/content/res/Resources;ILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeByteArray([BII)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeByteArray([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeFileDescriptor(Ljava/io/FileDescriptor;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeFileDescriptor(Ljava/io/FileDescriptor;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeResourceStream(Landroid/content/res/Resources;Landroid/util/TypedValue;Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeStream(Ljava/io/InputStream;)Landroid/graphics/Bitmap;", 1);
		bitmapMethods.put("decodeStream(Ljava/io/InputStream;Landroid/graphics/Rect;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;", 1);
	}
	
	public AdapterBitmap(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}
	
	@Override
	public void visitEnd() {
		Iterator<MethodNode> ms = this.methods.iterator();
		while (ms.hasNext()) {
			MethodNode mn = ms.next();
			instruBitmap(mn, ucl);
			mn.visitMaxs(0, 0);
		}
		this.accept(cv);
	}
	
	private boolean instruBitmap(MethodNode mn, URLClassLoader ucl) {
		int i = 0;
		for (i = 0; i < mn.instructions.size(); i++) {
			AbstractInsnNode ain = mn.instructions.get(i);
			if ((ain instanceof MethodInsnNode)) {
				MethodInsnNode min = (MethodInsnNode)ain;
				
				// The owner is compared after slashes are turned into dots, so
				// android/graphics/BitmapFactory matches.
				if((bitmapMethods.containsKey(min.name+min.desc)) && (min.owner.replace("/", ".").equals(extendsClassName))){
					//复制desc
					String desc = min.desc;
					InsnList il = new InsnList();
				        il.add(new LdcInsnNode(extendsClassName));
				        il.add(new LdcInsnNode(min.name));
					// The two constants are pushed after the original arguments, so they become
					// the last two parameters.
					mn.instructions.insert(ain.getPrevious(), il);
					//修改原方法指令
					min.owner = "com/cloudwise/agent/app/mobile/g2/BitmapInjector";
					// Example: (Ljava/lang/String;)Landroid/graphics/Bitmap; becomes
					// (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Landroid/graphics/Bitmap;.
					// A method descriptor has one closing parenthesis, so replace changes only
					// that one.
					min.desc = desc.replace(")", "Ljava/lang/String;Ljava/lang/String;)");
					// The listed decode methods are static on BitmapFactory, so apart from the two
					// extra arguments the call keeps the same shape.
					min.setOpcode(INVOKESTATIC);
				    	mn.maxStack += 4;
				    	// The two inserted nodes move the call from index i to i+2, so adding 2
				    	// here plus the loop's i++ resumes just past the rewritten call.
				    	i = i + 2; 
				}
			}
		}
		return false;
	}

}
