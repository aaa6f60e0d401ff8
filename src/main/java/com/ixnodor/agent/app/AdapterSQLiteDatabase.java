package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;

import java.net.URLClassLoader;

/**
 * Redirects the execSQL, rawQuery, query, insert, update and delete calls on a SQLiteDatabase to
 * the same methods of SQLiteDatabaseInjector, with the database first.
 */
public class AdapterSQLiteDatabase extends ClassNode implements Opcodes {
	private ClassVisitor cv;
	private URLClassLoader ucl;

	public AdapterSQLiteDatabase(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		for (MethodNode mn : methods) {
			InstruHelper.redirectCalls(mn, "android/database/sqlite/SQLiteDatabase", "(execSQL|rawQuery|query|insert|update|delete)\\(.*",
					"com/cloudwise/agent/app/mobile/g2/SQLiteDatabaseInjector");
		}
		accept(cv);
	}
}
