/*
 * Rewrites each method of a class so that a no-argument printStackTrace() call on a listed
 * exception type first passes that exception to InterceptHelper.caughtException. By extending
 * ClassNode, the class buffers the whole class as an ASM tree. When visitEnd arrives it scans
 * every method, inserts an extra load and a static call, and then replays the changed tree into
 * the downstream visitor given to the constructor. The static map of internal class names decides
 * which receiver types qualify. Callers must drive a complete visit ending in visitEnd, because
 * nothing reaches the downstream visitor before then.
 */
package com.ixnodor.agent.app;

import depends.org.objectweb.asmcloudwise.ClassVisitor;
import depends.org.objectweb.asmcloudwise.Opcodes;
import depends.org.objectweb.asmcloudwise.tree.AbstractInsnNode;
import depends.org.objectweb.asmcloudwise.tree.ClassNode;
import depends.org.objectweb.asmcloudwise.tree.InsnList;
import depends.org.objectweb.asmcloudwise.tree.MethodInsnNode;
import depends.org.objectweb.asmcloudwise.tree.MethodNode;
import depends.org.objectweb.asmcloudwise.tree.VarInsnNode;

import java.net.URLClassLoader;
import java.util.HashMap;

/**
 * Works as a buffering stage in a visitor chain: the inherited ClassNode fields (methods,
 * instructions and the rest) fill up during the visit and are only transformed and forwarded once
 * visitEnd runs.
 */
public class AdapterTryCatch extends ClassNode implements Opcodes {
	/**
	 * Downstream visitor that receives the whole rewritten class from accept in visitEnd.
	 */
	private ClassVisitor cv;
	/**
	 * Class loader kept from construction and passed to instruTryCatch for each method.
	 */
	private URLClassLoader ucl;

	/**
	 * Together with METHOD_DESC this selects only printStackTrace taking no arguments and
	 * returning void, so overloads such as printStackTrace(PrintStream) have a different
	 * descriptor and are not matched.
	 */
	private final static String METHOD_NAME = "printStackTrace";
	private final static String METHOD_DESC = "()V";
	/**
	 * Keys are internal class names with slashes, the same form ASM puts in MethodInsnNode.owner;
	 * only key presence is checked, so the stored value 1 carries no meaning.
	 */
	private static HashMap<String, Integer> map;
	static {
		// Initial capacity 250 leaves room for the roughly two hundred names below without the map
		// resizing during class initialisation.
		map = new HashMap<String, Integer>(250);

		map.put("android/accounts/AccountsException", 1);
		map.put("android/accounts/AuthenticatorException", 1);
		map.put("android/accounts/NetworkErrorException", 1);
		map.put("android/accounts/OperationCanceledException", 1);

		map.put("android/content/ActivityNotFoundException", 1);
		map.put("android/content/OperationApplicationException", 1);
		map.put("android/content/ReceiverCallNotAllowedException", 1);

		map.put("android/database/CursorIndexOutOfBoundsException", 1);
		map.put("android/database/SQLException", 1);
		map.put("android/database/StaleDataException", 1);

		map.put("android/database/sqlite/SQLiteAbortException", 1);
		map.put("android/database/sqlite/SQLiteAccessPermException", 1);
		map.put("android/database/sqlite/SQLiteBindOrColumnIndexOutOfRangeException", 1);
		map.put("android/database/sqlite/SQLiteBlobTooBigException", 1);
		map.put("android/database/sqlite/SQLiteCantOpenDatabaseException", 1);
		map.put("android/database/sqlite/SQLiteConstraintException", 1);
		map.put("android/database/sqlite/SQLiteDatabaseCorruptException", 1);
		map.put("android/database/sqlite/SQLiteDatabaseLockedException", 1);
		map.put("android/database/sqlite/SQLiteDatatypeMismatchException", 1);
		map.put("android/database/sqlite/SQLiteDiskIOException", 1);
		map.put("android/database/sqlite/SQLiteDoneException", 1);
		map.put("android/database/sqlite/SQLiteException", 1);
		map.put("android/database/sqlite/SQLiteFullException", 1);
		map.put("android/database/sqlite/SQLiteMisuseException", 1);
		map.put("android/database/sqlite/SQLiteOutOfMemoryException", 1);
		map.put("android/database/sqlite/SQLiteReadOnlyDatabaseException", 1);
		map.put("android/database/sqlite/SQLiteTableLockedException", 1);

		map.put("android/database/CursorIndexOutOfBoundsException", 1);
		map.put("android/database/StateDataException", 1);

		map.put("android/hardware/camera2/CameraAccessException", 1);

		map.put("android/media/DeniedByServerException", 1);
		map.put("android/media/MediaCryptoException", 1);
		map.put("android/media/MediaDrmException", 1);
		map.put("android/media/MediaDrmResetException", 1);
		map.put("android/media/NotProvisionedException", 1);
		map.put("android/media/ResourceBusyException", 1);
		map.put("android/media/UnsupportedSchemeException", 1);

		map.put("android/net/ParseException", 1);

		map.put("android/nfc/FormatException", 1);
		map.put("android/nfc/TagLostException", 1);

		map.put("android/os/BadParcelableException", 1);
		map.put("android/os/DeadObjectException", 1);
		map.put("android/os/NetworkOnMainThreadException", 1);
		map.put("android/os/OperationCanceledException", 1);
		map.put("android/os/ParcelFormatException", 1);
		map.put("android/os/RemoteException", 1);
		map.put("android/os/TransactionTooLargeException", 1);

		map.put("android/renderscript/RSDriverException", 1);
		map.put("android/renderscript/RSIllegalArgumentException", 1);
		map.put("android/renderscript/RSInvalidStateException", 1);
		map.put("android/renderscript/RSRuntimeException", 1);

		map.put("android/security/keystore/KeyExpiredException", 1);
		map.put("android/security/keystore/KeyNotYetValidException", 1);
		map.put("android/security/keystore/KeyPermanentlyInvalidatedException", 1);
		map.put("android/security/keystore/UserNotAuthenticatedException", 1);

		map.put("android/security/KeyChainException", 1);

		map.put("android/system/ErrnoException", 1);

		map.put("android/util/AndroidException", 1);
		map.put("android/util/AndroidRuntimeException", 1);
		map.put("android/util/Base64DataException", 1);
		map.put("android/util/MalformedJsonException", 1);
		map.put("android/util/NoSuchPropertyException", 1);
		map.put("android/util/TimeFormatException", 1);

		map.put("android/view/InflateException", 1);

		// The owner of a compiled call is the static type of the receiver, so catch (Exception e)
		// { e.printStackTrace(); } compiles to an owner of java/lang/Exception and matches here,
		// while a caught application-defined subclass does not match unless its own name is
		// listed.
		map.put("java/lang/ClassCastException", 1);
		map.put("java/lang/NumberFormatException", 1);
		map.put("java/lang/ArithmeticException", 1);
		map.put("java/lang/ArrayIndexOutOfBoundsException", 1);
		map.put("java/lang/ArrayStoreException", 1);
		map.put("java/lang/ClassNotFoundException", 1);
		map.put("java/lang/CloneNotSupportedException", 1);
		map.put("java/lang/EnumConstantNotPresentException", 1);
		map.put("java/lang/Exception", 1);
		map.put("java/lang/IllegalAccessException", 1);
		map.put("java/lang/IllegalArgumentException", 1);
		map.put("java/lang/IllegalMonitorStateException", 1);
		map.put("java/lang/IllegalStateException", 1);
		map.put("java/lang/IllegalThreadStateException", 1);
		map.put("java/lang/IndexOutOfBoundsException", 1);
		map.put("java/lang/InstantiationException", 1);
		map.put("java/lang/InterruptedException", 1);
		map.put("java/lang/NegativeArraySizeException", 1);
		map.put("java/lang/NoSuchFieldException", 1);
		map.put("java/lang/NoSuchMethodException", 1);
		map.put("java/lang/NullPointerException", 1);
		map.put("java/lang/ReflectiveOperationException", 1);
		map.put("java/lang/RuntimeException", 1);
		map.put("java/lang/SecurityException", 1);
		map.put("java/lang/StringIndexOutOfBoundsException", 1);
		// Listing Throwable covers handlers whose variable is declared as Throwable, for the same
		// static-type reason.
		map.put("java/lang/Throwable", 1);
		map.put("java/lang/TypeNotPresentException", 1);
		map.put("java/lang/UnsupportedOperationException", 1);

		map.put("java/lang/annotation/AnnotationTypeMismatchException", 1);
		map.put("java/lang/annotation/IncompleteAnnotationException", 1);

		map.put("java/lang/reflect/InvocationTargetException", 1);
		map.put("java/lang/reflect/MalformedParameterizedTypeException", 1);
		map.put("java/lang/reflect/UndeclaredThrowableException", 1);

		map.put("java/io/CharConversionException", 1);
		map.put("java/io/EOFException", 1);
		map.put("java/io/FileNotFoundException", 1);
		map.put("java/io/InterruptedIOException", 1);
		map.put("java/io/InvalidClassException", 1);
		map.put("java/io/InvalidObjectException", 1);
		map.put("java/io/IOException", 1);
		map.put("java/io/NotActiveException", 1);
		map.put("java/io/NotSerializableException", 1);
		map.put("java/io/ObjectStreamException", 1);
		map.put("java/io/OptionalDataException", 1);
		map.put("java/io/StreamCorruptedException", 1);
		map.put("java/io/SyncFailedException", 1);
		map.put("java/io/UnsupportedEncodingException", 1);
		map.put("java/io/UTFDataFormatException", 1);
		map.put("java/io/WriteAbortedException", 1);

		map.put("java/net/BindException", 1);
		map.put("java/net/ConnectException", 1);
		map.put("java/net/HttpRetryException", 1);
		map.put("java/net/MalformedURLException", 1);
		map.put("java/net/NoRouteToHostException", 1);
		map.put("java/net/PortUnreachableException", 1);
		map.put("java/net/ProtocolException", 1);
		map.put("java/net/SocketException", 1);
		map.put("java/net/SocketTimeoutException", 1);
		map.put("java/net/UnknownHostException", 1);
		map.put("java/net/UnknownServiceException", 1);
		map.put("java/net/URISyntaxException", 1);

		map.put("java/nio/channels/AlreadyConnectedException", 1);
		map.put("java/nio/channels/AsynchronousCloseException", 1);
		map.put("java/nio/channels/CancelledKeyException", 1);
		map.put("java/nio/channels/ClosedByInterruptException", 1);
		map.put("java/nio/channels/ClosedChannelException", 1);
		map.put("java/nio/channels/ClosedSelectorException", 1);
		map.put("java/nio/channels/ConnectionPendingException", 1);
		map.put("java/nio/channels/FileLockInterruptionException", 1);
		map.put("java/nio/channels/IllegalBlockingModeException", 1);
		map.put("java/nio/channels/IllegalSelectorException", 1);
		map.put("java/nio/channels/NoConnectionPendingException", 1);
		map.put("java/nio/channels/NonReadableChannelException", 1);
		map.put("java/nio/channels/NonWritableChannelException", 1);
		map.put("java/nio/channels/NotYetBoundException", 1);
		map.put("java/nio/channels/NotYetConnectedException", 1);
		map.put("java/nio/channels/OverlappingFileLockException", 1);
		map.put("java/nio/channels/UnresolvedAddressException", 1);
		map.put("java/nio/channels/UnsupportedAddressTypeException", 1);

		map.put("java/nio/charset/CharacterCodingException", 1);
		map.put("java/nio/charset/IllegalCharsetNameException", 1);
		map.put("java/nio/charset/MalformedInputException", 1);
		map.put("java/nio/charset/UnmappableCharacterException", 1);
		map.put("java/nio/charset/UnsupportedCharsetException", 1);

		map.put("java/nio/BufferOverflowException", 1);
		map.put("java/nio/BufferUnderflowException", 1);
		map.put("java/nio/InvalidMarkException", 1);
		map.put("java/nio/ReadOnlyBufferException", 1);

		map.put("java/security/acl/AclNotFoundException", 1);
		map.put("java/security/acl/LastOwnerException", 1);
		map.put("java/security/acl/NotOwnerException", 1);

		map.put("java/security/cert/CertificateEncodingException", 1);
		map.put("java/security/cert/CertificateException", 1);
		map.put("java/security/cert/CertificateExpiredException", 1);
		map.put("java/security/cert/CertificateNotYetValidException", 1);
		map.put("java/security/cert/CertificateParsingException", 1);
		map.put("java/security/cert/CertPathBuilderException", 1);
		map.put("java/security/cert/CertPathValidatorException", 1);
		map.put("java/security/cert/CertStoreException", 1);
		map.put("java/security/cert/CRLException", 1);
		map.put("java/security/cert/X509Exception", 1);

		map.put("java/security/spec/InvalidKeySpecException", 1);
		map.put("java/security/spec/InvalidParameterSpecException", 1);

		map.put("java/security/AccessControlException", 1);
		map.put("java/security/DigestException", 1);
		map.put("java/security/GeneralSecurityException", 1);
		map.put("java/security/InvalidAlgorithmParameterException", 1);
		map.put("java/security/InvalidKeyException", 1);
		map.put("java/security/InvalidParameterException", 1);
		map.put("java/security/KeyException", 1);
		map.put("java/security/KeyManagementException", 1);
		map.put("java/security/KeyStoreException", 1);
		map.put("java/security/NoSuchAlgorithmException", 1);
		map.put("java/security/NoSuchProviderException", 1);
		map.put("java/security/PrivilegedActionException", 1);
		map.put("java/security/SignatureException", 1);
		map.put("java/security/UnrecoverableEntryException", 1);
		map.put("java/security/UnrecoverableKeyException", 1);

		map.put("java/sql/BatchUpdateException", 1);
		map.put("java/sql/SQLClientInfoException", 1);
		map.put("java/sql/SQLDataException", 1);
		map.put("java/sql/SQLException", 1);
		map.put("java/sql/SQLFeatureNotSupportedException", 1);
		map.put("java/sql/SQLIntegrityConstraintViolationException", 1);
		map.put("java/sql/SQLInvalidAuthorizationSpecException", 1);
		map.put("java/sql/SQLNonTransientConnectionException", 1);
		map.put("java/sql/SQLNonTransientException", 1);
		map.put("java/sql/SQLRecoverableException", 1);
		map.put("java/sql/SQLSyntaxErrorException", 1);
		map.put("java/sql/SQLTimeoutException", 1);
		map.put("java/sql/SQLTransactionRollbackException", 1);
		map.put("java/sql/SQLTransientConnectionException", 1);
		map.put("java/sql/SQLTransientException", 1);

		map.put("java/text/ParseException", 1);

		map.put("java/util/concurrent/BrokenBarrierException", 1);
		map.put("java/util/concurrent/CancellationException", 1);
		map.put("java/util/concurrent/ExecutionException", 1);
		map.put("java/util/concurrent/RejectedExecutionException", 1);
		map.put("java/util/concurrent/TimeoutException", 1);

		map.put("org/apache/http/conn/ConnectTimeoutException", 1);

		map.put("org/json/JSONException", 1);

		map.put("org/w3c/dom/ls/LSException", 1);
		map.put("org/w3c/dom/DOMException", 1);

		map.put("org/xml/sax/SAXException", 1);
		map.put("org/xml/sax/SAXNotRecognizedException", 1);
		map.put("org/xml/sax/SAXNotSupportedException", 1);
		map.put("org/xml/sax/SAXParseException", 1);

		map.put("org/xmlpull/v1/XmlPullParserException", 1);

		map.put("javax/crypto/AEADBadTagException", 1);
		map.put("javax/crypto/BadPaddingException", 1);
		map.put("javax/crypto/ExemptionMechanismException", 1);
		map.put("javax/crypto/IllegalBlockSizeException", 1);
		map.put("javax/crypto/NoSuchPaddingException", 1);
		map.put("javax/crypto/ShortBufferException", 1);

		map.put("javax/net/ssl/SSLException", 1);
		map.put("javax/net/ssl/SSLHandshakeException", 1);
		map.put("javax/net/ssl/SSLKeyException", 1);
		map.put("javax/net/ssl/SSLPeerUnverifiedException", 1);
		map.put("javax/net/ssl/SSLProtocolException", 1);

		map.put("javax/security/auth/callback/UnsupportedCallbackException", 1);
		map.put("javax/security/auth/login/LoginException", 1);
		map.put("javax/security/auth/DestroyFailedException", 1);

		map.put("javax/security/cert/CertificateEncodingException", 1);
		map.put("javax/security/cert/CertificateException", 1);
		map.put("javax/security/cert/CertificateExpiredException", 1);
		map.put("javax/security/cert/CertificateNotYetValidException", 1);
		map.put("javax/security/cert/CertificateParsingException", 1);

		map.put("javax/xml/datatype/DatatypeConfigurationException", 1);
		map.put("javax/xml/parsers/ParserConfigurationException", 1);
		map.put("javax/xml/transform/TransformerConfigurationException", 1);
		map.put("javax/xml/transform/TransformerException", 1);
		map.put("javax/xml/xpath/XPathException", 1);
		map.put("javax/xml/xpath/XPathExpressionException", 1);
		map.put("javax/xml/xpath/XPathFactoryConfigurationException", 1);
		map.put("javax/xml/xpath/XPathFunctionException", 1);

		// Support-library names are included because the lookup is exact and does not walk
		// superclasses.
		map.put("android/support/v4/app/SuperNotCalledException", 1);
		map.put("android/support/v4/os/OperationCanceledException", 1);
	}

	/**
	 * The api level is passed explicitly because ASM's ClassNode rejects subclasses that use its
	 * no-argument constructor.
	 */
	public AdapterTryCatch(ClassVisitor cv, URLClassLoader ucl) {
		super(ASM9);
		this.cv = cv;
		this.ucl = ucl;
	}

	@Override
	public void visitEnd() {
		// Methods are rewritten in place on the buffered tree, so the changes are already present
		// when the tree is replayed below.
		for (MethodNode mn : this.methods) {
			instruTryCatch(mn, this.ucl);
			// MethodNode.visitMaxs stores these arguments as the node's maxStack and maxLocals, so
			// each method is replayed to cv with zero for both values.
			mn.visitMaxs(0, 0);
		}
		// Replays the entire buffered class, including the modified instruction lists, into cv;
		// without this call the visit would stop here and nothing would be emitted.
		this.accept(cv);
	}

	/**
	 * Scans one method's instruction list and, for each qualifying printStackTrace call, adds a
	 * load of the same local plus a static call before the original load. The original call is
	 * kept, so the stack trace is still printed after the helper runs.
	 */
	private boolean instruTryCatch(MethodNode mn, URLClassLoader ucl) {
		InsnList list = mn.instructions;
		int i = 0;
		// size() is read again on each pass because insertions make the list longer while it is
		// being scanned.
		for (i = 0; i < mn.instructions.size(); i++) {
			AbstractInsnNode ain = mn.instructions.get(i);
			if (ain instanceof MethodInsnNode) {
				MethodInsnNode min = (MethodInsnNode) ain;
				if (min.name.equals(METHOD_NAME) && min.desc.equals(METHOD_DESC)) {
					// INVOKEVIRTUAL excludes static or interface calls that share the name. Dotted
					// owners are turned into slash form before the lookup, so java.io.IOException
					// and java/io/IOException find the same key.
					if (min.getOpcode() == Opcodes.INVOKEVIRTUAL && map.containsKey(min.owner.replace(".", "/"))) {
						// Only receivers loaded straight from a local variable, the usual shape of
						// e.printStackTrace() in a catch block, are handled; a receiver produced
						// by a field read or by another call leaves the instruction unchanged.
						if (ain.getPrevious() instanceof VarInsnNode) {
							InsnList il = new InsnList();
							// 上一个字节码应该是变量load,获取加载的变量
							VarInsnNode vin = (VarInsnNode) ain.getPrevious();
							// Slot number of the local that holds the exception, for example 1 in
							// ALOAD 1; INVOKEVIRTUAL java/io/IOException.printStackTrace.
							int index = vin.var;
							// A second load of the same slot gives the helper its argument while
							// leaving the original load in place for the printStackTrace call.
							il.add(new VarInsnNode(Opcodes.ALOAD, index));
							// invoke InterceptHelper.caughtException(Throwable ex)
							String desc = "(Ljava/lang/Throwable;)V";
							// The static call pops the reference it was given, so the operand
							// stack is back to its earlier depth before the original load and call
							// run. The sequence becomes ALOAD 1; INVOKESTATIC caughtException;
							// ALOAD 1; INVOKEVIRTUAL printStackTrace.
							il.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
									"com/ixnodor/agent/app/intercept/InterceptHelper", "caughtException", desc));
							// insert right before the variable load, which may be the first instruction
							list.insertBefore(ain.getPrevious(), il);
							// Raises the recorded operand-stack limit to cover the extra reference
							// pushed by the inserted load.
							mn.maxStack += 4;
							// Two instructions were inserted ahead of the matched call, which
							// moves it from index i to i + 2. Advancing the counter moves the scan
							// past the inserted pair and the matched call so they are not examined
							// again.
							i += 3;
						}
					}
				}
			}
		}
		// The result is the same on every path, and visitEnd does not read it.
		return false;
	}
}
