/*
 * Passes each class-level visit event unchanged to the next visitor in the chain, so a subclass
 * can override only the callbacks it changes and inherit forwarding for the rest.
 */
package com.ixnodor.agent.app;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The class mainly for ClassVisitor
 *
 */
public class ClassAdapter extends ClassVisitor{

	public ClassAdapter(int api) {
		super(api);
	}
	/**
	 * Every callback below forwards to this cv, in the order the events arrive.
	 */
	public ClassAdapter(ClassVisitor cv) {
		// The API level of the ASM the build uses.
		super(Opcodes.ASM9, cv);
	}
	
	
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		cv.visit(version, access, name, signature, superName, interfaces);
	}
	public void visitSource(String source, String debug) {
		cv.visitSource(source, debug);
	}
	public void visitOuterClass(String owner, String name, String desc) {
		cv.visitOuterClass(owner, name, desc);
	}
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return cv.visitAnnotation(desc, visible);
	}
	public void visitAttribute(Attribute attr) {
		cv.visitAttribute(attr);
	}
	public void visitInnerClass(String name, String outerName, String innerName, int access) {
		cv.visitInnerClass(name, outerName, innerName, access);
	}
	/**
	 * Returning the next visitor's own sub-visitor sends the body events of annotations, fields
	 * and methods straight to it, past this adapter. A subclass that wants those events must wrap
	 * the returned visitor.
	 */
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		return cv.visitField(access, name, desc, signature, value);
	}
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		return cv.visitMethod(access, name, desc, signature, exceptions);
	}
	/**
	 * Forwarding the end event tells the next visitor that the class is complete.
	 */
	public void visitEnd() {
		cv.visitEnd();
	}

	
}
