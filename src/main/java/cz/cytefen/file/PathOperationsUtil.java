/*
 * String-only path helpers that accept both / and \ as separators, whatever platform runs the
 * code. normalize, resolve and relativize trim or join segments using plain string checks.
 * toWinPath converts separators and getParent cuts a path at its last separator. main prints
 * sample results.
 */
package cz.cytefen.file;

import java.util.ArrayList;
import java.util.List;

public class PathOperationsUtil {
	/**
	 * converts windows paths to posix style
	 * 
	 * trims both ends and removes ending slash (see replaces)
	 * 
	 * replaces xserver format \\servername to //servername
	 * 
	 * @param path
	 * @return
	 */
	public static String normalize(String path) {
		// Trimming comes before the ending check, so " a/ " becomes "a".
		path = path.trim();
		path = path.replace("\\", "/");
		// The length check keeps a lone root "/" (or a "\" already converted to it), while
		// "C:\dir\" becomes "C:/dir".
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Allows cross platform combination of paths, smart combination: takes out last character from base if
	 * is slash, takes out first character from child if is slash
	 * 
	 * In the child, slash "/" is the only allowed separator and must be used otherwise it won't
	 * work.<br />
	 * 
	 * 
	 * @param base The base path part, can be windows or posix style.
	 * @param child The child part is always assumed posix style and will be inserted to the result as posix
	 *        style with slash as separator ("/").
	 * @return
	 */
	public static String resolve(String base, String child) {
		return resolve(base, child, "/");
	}

	/**
	 * Always cross platform path resolving, unlike the built in solution {@link java.nio.file.Path}
	 * component<br/>
	 * <br />
	 * <br /> See {@link #resolve(String, String)}<br />
	 * 
	 * @param base assumed posix style, should not end with /, if so it will be trimmed out
	 * @param child assumed posix style, should not start with /, if so it will be trimmed out
	 * @param separator expect slash "/" or "\"
	 * @return base and child joined with the given separator
	 */
	public static String resolve(String base, String child, String separator) {
		if (base == null || base.isEmpty()) {
			// A null or empty base returns child as given, including null or a leading slash.
			return child;
		}
		if (child == null || child.isEmpty()) {
			return base;
		}
		String b = base;
		String c = child;
		// Only one trailing separator is removed, and a single-character base such as "/" is kept.
		if (b.length() > 1 && (b.endsWith("/") || b.endsWith("\\"))) {
			b = b.substring(0, b.length() - 1);
		}
		if (c.startsWith("/") || c.startsWith("\\")) {
			c = c.substring(1);
		}
		// A root base "/" gets no extra separator, so "/" and "file.txt" give "/file.txt".
		// Separators inside child are copied as they are, so base "C:\Users\Me" and child
		// "Documents\file" give "C:\Users\Me/Documents\file".
		return b + ("/".equals(b) ? "" : separator) + c;
	}

	/**
	 * works as windows or linux: differences are that windows has \ and other is has /. If either path
	 * contains \, the result uses \, otherwise /.
	 * 
	 * @param base
	 * @param target
	 * @return
	 */
	public static String relativize(String base, String target) {
		String separator = "/";
		// A backslash in either argument makes the whole result use "\".
		if (base.contains("\\") || target.contains("\\")) {
			separator = "\\";
		}
		return relativize(base, target, separator);
	}

	public static String getParent(String path) {
		int lastIndexOf = path.lastIndexOf("/");
		int windowsIndexOf = path.lastIndexOf("\\");
		if (windowsIndexOf > lastIndexOf) {
			lastIndexOf = windowsIndexOf;
		}
		// No separator at all gives "./", so "file" maps to "./".
		if (lastIndexOf < 0) {
			return "./";
		}
		// The parent has no trailing separator, e.g. "a/b/c" gives "a/b"; a separator at index 0
		// is the root, so "/file" gives "/".
		return path.substring(0, Math.max(lastIndexOf, 1));
	}

	/**
	 * works both for windows and linux, the target's separators may not match base separators
	 * 
	 * @param base
	 * @param target
	 * @return
	 */
	public static String relativize(String base, String target, String separator) {
		if (base == null || base.isEmpty()) {
			return target;
		}
		if (target == null || target.isEmpty()) {
			return "";
		}
		String b = base;
		String t = target;
		if (b.length() > 1 && (b.endsWith("/") || b.endsWith("\\"))) {
			b = b.substring(0, b.length() - 1);
		}
		// Both paths are split on either separator, so mixed separators still compare segment by
		// segment; the comparison is case-sensitive.
		String[] baseSegments = b.split("[/\\\\]");
		String[] targetSegments = t.split("[/\\\\]");
		// A lone root such as "/" splits into no segments; it stands for the one empty segment that
		// starts every absolute path, so "/" against "/home/x" gives "home/x".
		if (baseSegments.length == 0) {
			baseSegments = new String[] { "" };
		}
		if (targetSegments.length == 0) {
			targetSegments = new String[] { "" };
		}

		int i = 0;
		// i ends as the count of leading segments the two paths share.
		while (i < baseSegments.length && i < targetSegments.length //
				&& baseSegments[i].equals(targetSegments[i])) {
			i++;
		}
		List<String> rel = new ArrayList<>();
		for (int j = i; j < baseSegments.length; j++) {
			// Adds one ".." for each base segment past the shared prefix, then the rest of target.
			// For base C:\Users\Me\Document\Downloads and target C:\Users\Me\Downloads\file.zip,
			// three segments match, so the result is ..\..\Downloads\file.zip. Equal paths give
			// "".
			rel.add("..");
		}
		for (int j = i; j < targetSegments.length; j++) {
			rel.add(targetSegments[j]);
		}
		return String.join(separator, rel);
	}

	/**
	 * If starts with slash, it is removed, then the rest is replaced from / to \
	 * 
	 * @param path
	 * @return
	 */
	public static String toWinPath(String path) {
		if (path.startsWith("/")) {
			// Only one leading slash is dropped, so "/c/dir" becomes "c\dir".
			path = path.substring(1);
		}
		return path.replace("/", "\\");
	}

	public static void main(String[] args) {
		System.out.println(resolve("/home/user", "docs/file.txt")); // /home/user/docs/file.txt
		System.out.println(resolve("user", "docs/file.txt")); // user/docs/file.txt
		System.out.println(resolve("/home/user/", "/docs/file.txt")); // /home/user/docs/file.txt
		System.out.println(resolve("C:\\Users\\Me", "Documents\\file"));
		System.out.println(resolve("/", "file.txt")); // /file.txt
		System.out.println(resolve("", "file.txt")); // file.txt
		System.out.println(resolve(null, "file.txt")); // file.txt
		System.out.println(resolve("/root/", "")); // /root/
		System.out.println(resolve("c:\\users\\user\\", "\\dir\\file.txt")); // invalid use \ inside the child

		System.out.println(relativize("C:\\Users\\Me\\Document\\Downloads", //
				"C:\\Users\\Me\\Downloads\\file.zip")); // ..\..\Downloads\file.zip
	}
}
