/*
 * Host fix for MicroEmulator 2.0.4, not part of the MIDlet: a Java agent (-javaagent:<stubs jar>).
 * MicroEmulator's Gauge shadows Item's preferred size with fields of its own that stay 0, so
 * Alert.setIndicator refuses every Gauge, where MIDP 2.0 accepts a new non-interactive one (its
 * preferred size is unlocked, -1). The agent makes Gauge's constructors leave those fields at -1.
 * Its TextField.setString(null) throws where MIDP empties the field: the agent passes "" instead.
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

public class MidpFixAgent implements ClassFileTransformer {

    private static final String GAUGE = "javax/microedition/lcdui/Gauge";
    private static final String TEXT_FIELD = "javax/microedition/lcdui/TextField";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new MidpFixAgent());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (TEXT_FIELD.equals(name)) {
            return emptyForNull(bytes);
        }
        if (!GAUGE.equals(name)) {
            return null;
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, sig, exceptions);
                if (!"<init>".equals(method)) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.RETURN) {
                            unlock("prefWidth");
                            unlock("prefHeight");
                        }
                        super.visitInsn(opcode);
                    }

                    public void visitMaxs(int stack, int locals) {
                        super.visitMaxs(Math.max(stack, 2), locals);
                    }

                    private void unlock(String field) {
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitInsn(Opcodes.ICONST_M1);
                        super.visitFieldInsn(Opcodes.PUTFIELD, GAUGE, field, "I");
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    private static byte[] emptyForNull(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, method, desc, sig, exceptions);
                if (!"setString".equals(method) || !"(Ljava/lang/String;)V".equals(desc)) {
                    return mv;
                }
                return new MethodAdapter(mv) {
                    public void visitCode() {
                        super.visitCode();
                        Label given = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        super.visitJumpInsn(Opcodes.IFNONNULL, given);
                        super.visitLdcInsn("");
                        super.visitVarInsn(Opcodes.ASTORE, 1);
                        super.visitLabel(given);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
