/*
 * Keeps the lines of one text file in memory, reading them all on construction and writing the
 * whole list back on save or replacement.
 */
package cz.cytefen.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

class ListStore {
	private File textFile;
	/**
	 * Package-private and returned as is by getList, so edits made through it reach the file only
	 * on the next save.
	 */
	List<String> list;

	public ListStore(File textFile) {
		this.textFile = textFile;
		load();
	}

	private void load() {
		try {
			list = Files.readAllLines(textFile.toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void save() {
		try (OutputStream os = new FileOutputStream(textFile)) {
			Files.write(textFile.toPath(), list);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void setList(List<String> list) {
		this.list = list;
		save();
	}

	public List<String> getList() {
		return list;
	}
}
