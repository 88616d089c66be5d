/*
 * Host fix for MicroEmulator 2.0.4, not part of the MIDlet: a Java agent (-javaagent:<stubs jar>) that
 * mends the emulator's classes where they break what MIDP 2.0 and JSR-75 allow:
 *  - its Gauge shadows Item's preferred size with fields of its own that stay 0, so Alert.setIndicator
 *    refuses every Gauge: Gauge's constructors leave those fields unlocked (-1);
 *  - its TextField.setString(null) throws where MIDP empties the field: null becomes "";
 *  - its FileConnection.availableSize() asks the file itself, 0 for a file not created yet: it asks
 *    the file system's root instead;
 *  - its Item.setDefaultCommand adds the command only when the item has it already: the test is turned;
 *  - a CustomItem on a Form can't take the focus and is never told of it nor of being shown, nor can an
 *    item with commands (a hyperlink StringItem): Item's isFocusable answers true for them, setFocus and
 *    Form.showNotify call javax.microedition.lcdui.CustomItemFocus;
 *  - Display.setCurrent of the screen already shown queues a hideNotify that runs after its showNotify,
 *    so the shown screen believes it is hidden: that hideNotify is skipped while the screen is current;
 *  - its soft-key menu sets the screen current again before it reads which command is selected, and that
 *    screen's showNotify, on the event thread, rebuilds the menu at once, so the first command (Exit) may
 *    run instead: the selected index is read first.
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
    private static final String MENU = "org/microemu/device/impl/ui/CommandManager$1";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new MidpFixAgent());
    }

    public byte[] transform(ClassLoader loader, final String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!GAUGE.equals(name) && !TEXT_FIELD.equals(name) && !FILE_CONNECTION.equals(name)
                && !ITEM.equals(name) && !FORM.equals(name) && !HIDE.equals(name) && !MENU.equals(name)) {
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
                    return trueForCustomItemOrCommands(mv);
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
                if (MENU.equals(name) && "commandAction".equals(method)) {
                    return selectedIndexFirst(mv);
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

    private static MethodVisitor trueForCustomItemOrCommands(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                Label focusable = new Label();
                Label other = new Label();
                super.visitVarInsn(ALOAD, 0);
                super.visitTypeInsn(INSTANCEOF, "javax/microedition/lcdui/CustomItem");
                super.visitJumpInsn(IFNE, focusable);
                super.visitVarInsn(ALOAD, 0);
                super.visitFieldInsn(GETFIELD, ITEM, "commands", "Ljava/util/Vector;");
                super.visitMethodInsn(INVOKEVIRTUAL, "java/util/Vector", "isEmpty", "()Z");
                super.visitJumpInsn(IFNE, other);
                super.visitLabel(focusable);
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

    private static MethodVisitor selectedIndexFirst(MethodVisitor mv) {
        return new MethodAdapter(mv) {
            public void visitCode() {
                super.visitCode();
                // the listener runs only on the menu list, which is made with it
                super.visitVarInsn(ALOAD, 0);
                super.visitFieldInsn(GETFIELD, MENU, "this$0", "Lorg/microemu/device/impl/ui/CommandManager;");
                super.visitMethodInsn(INVOKESTATIC, "org/microemu/device/impl/ui/CommandManager", "access$000",
                        "(Lorg/microemu/device/impl/ui/CommandManager;)Ljavax/microedition/lcdui/List;");
                super.visitMethodInsn(INVOKEVIRTUAL, "javax/microedition/lcdui/List", "getSelectedIndex", "()I");
                super.visitVarInsn(ISTORE, 3);
            }

            public void visitMethodInsn(int opcode, String owner, String method, String desc) {
                if ("getSelectedIndex".equals(method)) {
                    super.visitInsn(POP);
                    super.visitVarInsn(ILOAD, 3);
                } else {
                    super.visitMethodInsn(opcode, owner, method, desc);
                }
            }

            public void visitMaxs(int stack, int locals) {
                super.visitMaxs(Math.max(stack, 2), Math.max(locals, 4));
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
