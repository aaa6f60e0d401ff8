/*
 * Abstract factory that wraps a given ClassVisitor in a ClassAdapter; subclasses implement create,
 * and retransformOkay defaults to false.
 */
package com.ixnodor.agent.app;

import org.objectweb.asm.ClassVisitor;

public abstract class ClassVisitorFactory {
	  private final boolean retransformOkay;

	  public ClassVisitorFactory(boolean retransformOkay) {
	    this.retransformOkay = retransformOkay;
	  }
	  public ClassVisitorFactory() {
		  this.retransformOkay = false;
		  }

	  public boolean isRetransformOkay() {
	    return retransformOkay;
	  }

	  public abstract ClassAdapter create(final ClassVisitor cv);
	}
