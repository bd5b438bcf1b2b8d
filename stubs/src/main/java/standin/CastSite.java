// 替身自有：调用处期望的类型。平台按表单布局给出控件的具体类型，这里没有布局：
// 取调用 getControl 的项目代码所在的字节码，看调用指令之后的 checkcast 是哪个类。
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class CastSite {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final Map<String, Optional<Class<?>>> CACHE = new ConcurrentHashMap<>();

    private CastSite() {
    }

    /** 最近一个不属于替身（kd.bos.*、standin.*）的调用处把返回值转成的类型；没有转型时为 null。 */
    public static Class<?> expected() {
        return WALKER.walk(frames -> frames
            .filter(f -> !f.getClassName().startsWith("kd.bos.") && !f.getClassName().startsWith("standin."))
            .findFirst()
            .flatMap(f -> CACHE.computeIfAbsent(f.getClassName() + "#" + f.getMethodName() + f.getDescriptor() + "@"
                + f.getByteCodeIndex(), k -> Optional.ofNullable(castAfter(f))))
            .orElse(null));
    }

    private static synchronized Class<?> castAfter(StackWalker.StackFrame f) {
        Class<?> c = f.getDeclaringClass();
        if (c.getClassLoader() == null) {
            return null;
        }
        try (InputStream in = c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
            if (in == null) {
                return null;
            }
            byte[] code = code(new DataInputStream(new ByteArrayInputStream(in.readAllBytes())), f.getMethodName(),
                f.getDescriptor());
            int at = f.getByteCodeIndex();
            if (code == null || at >= code.length) {
                return null;
            }
            at += (code[at] & 0xff) == 0xb9 ? 5 : 3;
            if (at + 2 >= code.length || (code[at] & 0xff) != 0xc0) {
                return null;
            }
            String name = className[((code[at + 1] & 0xff) << 8) | (code[at + 2] & 0xff)];
            return name == null ? null : Class.forName(name.replace('/', '.'), false, c.getClassLoader());
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    private static String[] className;

    /** 读类文件，返回方法的字节码；顺带把常量池中的类名放进 className。 */
    private static byte[] code(DataInputStream in, String method, String descriptor) throws IOException {
        in.readInt();
        in.readUnsignedShort();
        in.readUnsignedShort();
        int n = in.readUnsignedShort();
        String[] utf8 = new String[n];
        int[] classIdx = new int[n];
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 7:
                    classIdx[i] = in.readUnsignedShort();
                    break;
                case 8: case 16: case 19: case 20:
                    in.readUnsignedShort();
                    break;
                case 15:
                    in.skipBytes(3);
                    break;
                case 5: case 6:
                    in.skipBytes(8);
                    i++;
                    break;
                default:
                    in.skipBytes(4);
            }
        }
        className = new String[n];
        for (int i = 1; i < n; i++) {
            className[i] = classIdx[i] == 0 ? null : utf8[classIdx[i]];
        }
        in.skipBytes(6);
        in.skipBytes(2 * in.readUnsignedShort());
        skipMembers(in);
        int methods = in.readUnsignedShort();
        for (int m = 0; m < methods; m++) {
            in.skipBytes(2);
            String name = utf8[in.readUnsignedShort()];
            String desc = utf8[in.readUnsignedShort()];
            int attrs = in.readUnsignedShort();
            for (int a = 0; a < attrs; a++) {
                String attr = utf8[in.readUnsignedShort()];
                int len = in.readInt();
                if ("Code".equals(attr) && name.equals(method) && desc.equals(descriptor)) {
                    in.skipBytes(4);
                    byte[] code = new byte[in.readInt()];
                    in.readFully(code);
                    return code;
                }
                in.skipBytes(len);
            }
        }
        return null;
    }

    private static void skipMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.skipBytes(6);
            int attrs = in.readUnsignedShort();
            for (int a = 0; a < attrs; a++) {
                in.skipBytes(2);
                in.skipBytes(in.readInt());
            }
        }
    }
}
