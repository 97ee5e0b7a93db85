/*
 * Tests TimerFileHandler against the data folder in Host.DATA: saving, loading and numbering timer
 * files, splitting an icon line into image and sound, and writing text and image-info files. The
 * timer helper builds a TimerObject with fixed fields that the load check reads back. openHandles
 * counts this process's file descriptors that point at a file, which proves a reader was closed.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elralin.host.Host;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

public class TimerFileHandlerTest extends AppCase {

	/**
	 * JUnit makes a new test object for each test method, so this handler is shared only by the
	 * steps of one test.
	 */
	final TimerFileHandler files = new TimerFileHandler();

	@Test
	public void savesLoadsAndNumbersTimerFiles() throws IOException {
		assertEquals(timerFile(1000).getPath(), files.TimerFilename(1000));
		assertNull(files.LoadTimer(1000));
		// The next free ID is the lowest gap from 1000 upwards: none with no files, then 1002
		// after 1000, 1001 and 1003.
		assertEquals(1000, files.GetNextFreeCustomTimerID());
		for (int id : new int[] {1000, 1001, 1003}) {
			files.SaveTimerToFile(id, timer(id, "t" + id), false);
		}
		assertEquals(1002, files.GetNextFreeCustomTimerID());
		TimerObject loaded = files.LoadTimer(1003);
		// 0xFF123456 is a negative int, so both sides print it as the same signed decimal.
		assertEquals("1003 t1003 icon_cow;duck 45000 " + 0xFF123456,
				loaded.gObjectID + " " + loaded.text_line + " " + loaded.icon_line + " " + loaded.time_line + " " + loaded.gColor);

		// With force false an existing file is left as it was; force true overwrites it.
		files.SaveTimerToFile(1000, timer(1000, "other"), false);
		assertEquals("an existing file is kept without force", "t1000", files.LoadTimer(1000).text_line);
		files.SaveTimerToFile(1000, timer(1000, "other"), true);
		assertEquals("other", files.LoadTimer(1000).text_line);
		files.remove_timer(1000);
		assertFalse(timerFile(1000).exists());
		// Removing the file frees its ID again.
		assertEquals(1000, files.GetNextFreeCustomTimerID());

		// Garbage in a timer file makes LoadTimer return null instead of throwing.
		Files.write(timerFile(7).toPath(), "not a timer".getBytes());
		assertNull("an unreadable file loads as nothing", files.LoadTimer(7));
	}

	@Test
	public void splitsImageAndSoundAtTheLastSemicolon() {
		// Each row holds the input, the expected image and the expected sound. A semicolon only at
		// index 0 splits nothing, a trailing one gives an empty sound, and with two the image
		// keeps the first.
		String[][] cases = {{"a/img_1.jpg;b/Alarm001.3gp", "a/img_1.jpg", "b/Alarm001.3gp"},
				{"noimage", "noimage", "noimage"}, {";cow", ";cow", ";cow"}, {"icon_duck;", "icon_duck", ""},
				{"x;y;z", "x;y", "z"}};
		for (String[] c : cases) {
			// The input is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], files.getImageFilename(c[0]));
			assertEquals(c[0], c[2], files.getSoundFilename(c[0]));
		}
	}

	@Test
	public void writesAndReadsTextFilesAndImageInfo() throws IOException {
		String note = new File(Host.DATA, "note.txt").getPath();
		// A file that does not exist reads as the empty string.
		assertEquals("", files.readFromFile(note));
		files.writeToFile(note, "a much longer first text\nthat is replaced");
		// The shorter second text must replace the longer first one completely; reading drops the
		// line breaks, giving "onetwo".
		files.writeToFile(note, "one\ntwo");
		assertEquals("onetwo", files.readFromFile(note));
		assertEquals("the reader is closed", 0, openHandles(new File(note)));
		// A null text leaves a file that reads back as empty.
		files.writeToFile(note, null);
		assertEquals("", files.readFromFile(note));

		// The info goes to a .txt file with the image's base name; 1.25f is written as "1.250" and
		// 2.6f is rounded to "3".
		files.saveImageInfo(new File(Host.DATA, "img_1.jpg").getPath(), "Alarm001.3gp", 90, 1, 1.25f, 2.6f);
		assertEquals(Arrays.asList("Alarm001.3gp", "90", "1", "1.250", "3"),
				Files.readAllLines(new File(Host.DATA, "img_1.txt").toPath()));
	}

	/** How many of this process's open files are that file; Linux lists them in /proc/self/fd. */
	static long openHandles(File file) throws IOException {
		// toRealPath resolves links so that it compares equal to descriptor targets; it throws if
		// the file is missing.
		Path target = file.toPath().toRealPath();
		// Each entry in /proc/self/fd is a symbolic link to an open file, so this works only on
		// Linux.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException e) {
					// Descriptors closed between listing and reading, such as the listing's own,
					// are skipped rather than failing the count.
					return false;
				}
			}).count();
		}
	}

	static TimerObject timer(int id, String title) {
		TimerObject timer = new TimerObject();
		timer.gObjectID = id;
		timer.text_line = title;
		timer.icon_line = "icon_cow;duck";
		timer.time_line = 45000;
		timer.gColor = 0xFF123456;
		return timer;
	}
}
