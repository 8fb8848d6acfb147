package cz.cytefen.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PathOperationsUtilTest {
    @Test
    void mainPrintsTheSamples() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buffer, true));
            PathOperationsUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buffer.toString().split("\\R");
        assertEquals("/home/user/docs/file.txt", lines[0]);
        assertEquals("..\\..\\Downloads\\file.zip", lines[lines.length - 1]);
    }

    @Test
    void normalize() {
        assertEquals("C:/dir", PathOperationsUtil.normalize(" C:\\dir\\ "));
        assertEquals("/", PathOperationsUtil.normalize("/"));
    }

    @Test
    void resolve() {
        assertEquals("/file.txt", PathOperationsUtil.resolve("/", "file.txt"));
        assertEquals("file.txt", PathOperationsUtil.resolve(null, "file.txt"));
        assertEquals("file.txt", PathOperationsUtil.resolve("", "file.txt"));
        assertEquals("/root/", PathOperationsUtil.resolve("/root/", ""));
        assertEquals("/home/user/docs", PathOperationsUtil.resolve("/home/user/", "/docs"));
        assertEquals("C:\\Users\\docs", PathOperationsUtil.resolve("C:\\Users", "docs", "\\"));
    }

    @Test
    void relativize() {
        assertEquals("", PathOperationsUtil.relativize("/a/b", "/a/b"));
        assertEquals("../c", PathOperationsUtil.relativize("/a/b/", "/a/c"));
    }

    @Test
    void getParentAndToWinPath() {
        assertEquals("a/b", PathOperationsUtil.getParent("a/b\\c"));
        assertEquals("/", PathOperationsUtil.getParent("/file"));
        assertEquals("./", PathOperationsUtil.getParent("file"));
        assertEquals("c\\dir", PathOperationsUtil.toWinPath("/c/dir"));
    }
}
