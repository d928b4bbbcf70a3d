/*
 * Stand-in for a piece of Android's runtime: Android's java.io.FileDescriptor has a hidden getInt$()
 * that gives its descriptor number, and the desktop JDK's has not. This single-file program writes
 * the running JDK's java.io.FileDescriptor, with a public getInt$() added that returns its field fd,
 * into the folder it is given, for the test JVM's --patch-module java.base=<folder>.
 * Usage: java -cp <ASM> stubs/FileDescriptorPatch.java <folder>
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FileDescriptorPatch {
	public static void main(String[] args) throws Exception {
		ClassReader reader = new ClassReader("java.io.FileDescriptor");
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(writer, 0);
		MethodVisitor getInt = writer.visitMethod(Opcodes.ACC_PUBLIC, "getInt$", "()I", null, null);
		getInt.visitCode();
		getInt.visitVarInsn(Opcodes.ALOAD, 0);
		getInt.visitFieldInsn(Opcodes.GETFIELD, "java/io/FileDescriptor", "fd", "I");
		getInt.visitInsn(Opcodes.IRETURN);
		getInt.visitMaxs(0, 0);
		getInt.visitEnd();
		Path out = Paths.get(args[0], "java", "io", "FileDescriptor.class");
		Files.createDirectories(out.getParent());
		Files.write(out, writer.toByteArray());
	}
}
