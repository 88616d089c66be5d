/*
 * Host fix for MicroEmulator 2.0.4, not part of the MIDlet: a Java agent (-javaagent:<stubs jar>) that
 * mends the emulator's classes where they break what MIDP 2.0 and JSR-75 allow:
 *  - its Gauge shadows Item's preferred size with fields of its own that stay 0, so Alert.setIndicator
 *    refuses every Gauge: Gauge's constructors leave those fields unlocked (-1);
 *  - its TextField.setString(null) throws where MIDP empties the field: null becomes "";
 *  - its FileConnection.availableSize() asks the file itself, 0 for a file not created yet: it asks
 *    the file system's root instead;
 *  - its Item.setDefaultCommand adds the command only when the item has it already: the test is turned;
 *  - a CustomItem on a Form can't take the focus and is never told of it nor of being shown: Item's
 *    isFocusable answers true for it, setFocus and Form.showNotify call javax.microedition.lcdui.CustomItemFocus;
 *  - Display.setCurrent of the screen already shown queues a hideNotify that runs after its showNotify,
 *    so the shown screen believes it is hidden: that hideNotify is skipped while the screen is current.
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
    private static final String ITEM = "javax/microedition/lcdui/Item";
    private static final String FORM = "javax/microedition/lcdui/Form";
    private static final String FOCUS = "javax/microedition/lcdui/CustomItemFocus";
    private static final String HIDE = "javax/microedition/lcdui/Display$1$1";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new MidpFixAgent());
    }

    public byte[] transform(ClassLoader loader, final String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!GAUGE.equals(name) && !TEXT_FIELD.equals(name) && !FILE_CONNECTION.equals(name)
                && !ITEM.equals(name) && !FORM.equals(name) && !HIDE.equals(name)) {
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
                if (ITEM.equals(name) && "isFocusable".equals(method)) {
                    return trueForCustomItem(mv);
                }
                if (ITEM.equals(name) && "setDefaultCommand".equals(method)) {
                    return addUnlessPresent(mv);
                }
                if (ITEM.equals(name) && "setFocus".equals(method)) {
                    return callFirst(mv, "focus", "(L" + ITEM + ";Z)V", true);
                }
                if (HIDE.equals(name) && "run".equals(method)) {
                    return skipWhileCurrent(mv);
                }
                if (FORM.equals(name) && "showNotify".equals(method)) {
                    return callFirst(mv, "shown", "(L" + FORM + ";)V", false);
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

    private static MethodVisitor trueForCustomItem(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                Label other = new Label();
                super.visitVarInsn(ALOAD, 0);
                super.visitTypeInsn(INSTANCEOF, "javax/microedition/lcdui/CustomItem");
                super.visitJumpInsn(IFEQ, other);
                super.visitInsn(ICONST_1);
                super.visitInsn(IRETURN);
                super.visitLabel(other);
            }
        };
    }

    private static MethodVisitor addUnlessPresent(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitJumpInsn(int opcode, Label label) {
                super.visitJumpInsn(opcode == IFEQ ? IFNE : opcode, label);
            }
        };
    }

    private static MethodVisitor callFirst(MethodVisitor mv, final String method, final String desc, final boolean withFlag) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                super.visitVarInsn(ALOAD, 0);
                if (withFlag) {
                    super.visitVarInsn(ILOAD, 1);
                }
                super.visitMethodInsn(INVOKESTATIC, FOCUS, method, desc);
            }

            public void visitMaxs(int stack, int locals) {
                super.visitMaxs(Math.max(stack, 2), locals);
            }
        };
    }

    private static MethodVisitor skipWhileCurrent(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                Label hidden = new Label();
                super.visitVarInsn(ALOAD, 0);
                super.visitFieldInsn(GETFIELD, HIDE, "displayable", "Ljavax/microedition/lcdui/Displayable;");
                super.visitVarInsn(ALOAD, 0);
                super.visitFieldInsn(GETFIELD, HIDE, "this$1", "Ljavax/microedition/lcdui/Display$1;");
                super.visitMethodInsn(INVOKESTATIC, "javax/microedition/lcdui/Display$1", "access$600",
                        "(Ljavax/microedition/lcdui/Display$1;)Ljavax/microedition/lcdui/Display;");
                super.visitMethodInsn(INVOKEVIRTUAL, "javax/microedition/lcdui/Display", "getCurrent",
                        "()Ljavax/microedition/lcdui/Displayable;");
                super.visitJumpInsn(IF_ACMPNE, hidden);
                super.visitInsn(RETURN);
                super.visitLabel(hidden);
            }

            public void visitMaxs(int stack, int locals) {
                super.visitMaxs(Math.max(stack, 2), locals);
            }
        };
    }
}
