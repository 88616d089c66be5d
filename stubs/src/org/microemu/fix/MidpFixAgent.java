/*
 * Host fix for MicroEmulator 2.0.4, not part of the MIDlet: a Java agent (-javaagent:<stubs jar>) that
 * mends three of the emulator's classes where they break what MIDP 2.0 and JSR-75 allow:
 *  - its Gauge shadows Item's preferred size with fields of its own that stay 0, so Alert.setIndicator
 *    refuses every Gauge: Gauge's constructors leave those fields unlocked (-1);
 *  - its TextField.setString(null) throws where MIDP empties the field: null becomes "";
 *  - its FileConnection.availableSize() asks the file itself, 0 for a file not created yet: it asks
 *    the file system's root instead.
 */
package org.microemu.fix;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class MidpFixAgent implements ClassFileTransformer, Opcodes {

    private static final String GAUGE = "javax/microedition/lcdui/Gauge";
    private static final String TEXT_FIELD = "javax/microedition/lcdui/TextField";
    private static final String FILE_CONNECTION = "org/microemu/cldc/file/FileSystemFileConnection";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new MidpFixAgent());
    }

    public byte[] transform(ClassLoader loader, final String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!GAUGE.equals(name) && !TEXT_FIELD.equals(name) && !FILE_CONNECTION.equals(name)) {
            return null;
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, sig, exceptions);
                if (GAUGE.equals(name) && "<init>".equals(method)) {
                    return unlockPreferredSize(mv);
                }
                if (TEXT_FIELD.equals(name) && "setString".equals(method) && "(Ljava/lang/String;)V".equals(desc)) {
                    return emptyForNull(mv);
                }
                if (FILE_CONNECTION.equals(name) && "availableSize".equals(method)) {
                    rootFreeSpace(mv);
                    return null;
                }
                return mv;
            }
        }, 0);
        return writer.toByteArray();
    }

    private static MethodVisitor unlockPreferredSize(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitInsn(int opcode) {
                if (opcode == RETURN) {
                    unlock("prefWidth");
                    unlock("prefHeight");
                }
                super.visitInsn(opcode);
            }

            public void visitMaxs(int stack, int locals) {
                super.visitMaxs(Math.max(stack, 2), locals);
            }

            private void unlock(String field) {
                super.visitVarInsn(ALOAD, 0);
                super.visitInsn(ICONST_M1);
                super.visitFieldInsn(PUTFIELD, GAUGE, field, "I");
            }
        };
    }

    private static MethodVisitor emptyForNull(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                Label given = new Label();
                super.visitVarInsn(ALOAD, 1);
                super.visitJumpInsn(IFNONNULL, given);
                super.visitLdcInsn("");
                super.visitVarInsn(ASTORE, 1);
                super.visitLabel(given);
            }
        };
    }

    private static void rootFreeSpace(MethodVisitor mv) {
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, FILE_CONNECTION, "fsRoot", "Ljava/io/File;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/io/File", "getFreeSpace", "()J");
        mv.visitInsn(LRETURN);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }
}
