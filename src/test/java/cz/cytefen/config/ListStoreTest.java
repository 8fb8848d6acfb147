package cz.cytefen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListStoreTest {
    @Test
    void readsLinesAndWritesNewOnesBack(@TempDir Path temp) throws Exception {
        Path file = Files.write(temp.resolve("list.txt"), List.of("a", "b"));
        ListStore store = new ListStore(file.toFile());
        assertEquals(List.of("a", "b"), store.getList());

        store.setList(List.of("c"));
        assertEquals(List.of("c"), Files.readAllLines(file));
    }
}
