// 替身自有：本次运行经文件服务与临时文件缓存写下的文件。
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class WrittenFiles {
    private static final List<String> PATHS = new ArrayList<>();

    private WrittenFiles() {
    }

    public static synchronized void add(Path path) {
        PATHS.add(path.toAbsolutePath().toString());
    }

    public static synchronized List<String> list() {
        return new ArrayList<>(PATHS);
    }

    public static synchronized void clear() {
        PATHS.clear();
    }
}
