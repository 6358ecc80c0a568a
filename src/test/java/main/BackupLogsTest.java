/*
 * Drives BackupLogs.main end to end. Each test writes BackupLogs.cfg into the working folder
 * through run, lets main read it, and then inspects the resulting folders under the JUnit temp
 * directory. cfg builds the four settings lines. write creates any missing parent folders first.
 * names and entries read back a folder listing or a zip's contents. Every call to run replaces the
 * shared cfg file before main starts, so a test that runs twice can change its settings in
 * between.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does: a BackupLogs.cfg in the working folder (Surefire's
 * workingDirectory) that points at temporary folders, then BackupLogs.main.
 */
class BackupLogsTest {
	@TempDir
	Path tmp;

	@Test
	void settingsTakeQuotedAndUnquotedValuesAndMakeTheBackupFolder() throws IOException {
		Path ziel = tmp.resolve("ziel");
		// Only logsZiel is wrapped in quotes. The source folder does not exist, yet the backup
		// folder archiv is still expected under the target.
		run("logsQuelle=" + tmp.resolve("quelle"), "logsZiel=\"" + ziel + "\"", "backupLogs=archiv",
				"maxOrdnerGroesse=2000000");
		assertTrue(Files.isDirectory(ziel.resolve("archiv")));
	}

	@Test
	void compressesOldLogFoldersAndKeepsTodaysEmptyAndBackupFolders() throws IOException {
		Path logs = tmp.resolve("logs");
		write(logs.resolve("2020-01-01/a.log"), "eins".getBytes());
		write(logs.resolve("02-01-2020/b.log"), "zwei".getBytes());
		write(logs.resolve("02-01-2020/sub/c.log"), "drei".getBytes());
		LocalDate today = LocalDate.now();
		// Today's folder appears in both name layouts, yyyy-MM-dd from LocalDate.toString and
		// dd-MM-yyyy. Both are expected to stay unarchived.
		Path heute = write(logs.resolve(today + "/d.log"), "heute".getBytes());
		Path heuteAlt = write(logs.resolve(DateTimeFormatter.ofPattern("dd-MM-yyyy").format(today) + "/e.log"),
				"heute".getBytes());
		Path leer = Files.createDirectories(logs.resolve("2020-03-03"));
		Path backup = logs.resolve("backupLogs");
		write(backup.resolve("alt.zip"), "alt".getBytes());

		// Source and target are the same folder, so backupLogs lies inside logs and must not be
		// archived itself.
		run(cfg(logs, logs, 2000000));

		// Entry names are relative to the dated folder, so a nested file shows up as sub/c.log.
		assertEquals(Map.of("a.log", "eins"), entries(backup.resolve("2020-01-01.zip")));
		assertEquals(Map.of("b.log", "zwei", "sub/c.log", "drei"), entries(backup.resolve("02-01-2020.zip")));
		// The archived folders are gone from logs. The empty 2020-03-03 folder is expected to
		// remain.
		assertEquals(Set.of("backupLogs", today.toString(), heuteAlt.getParent().getFileName().toString(),
				"2020-03-03"), names(logs));
		assertEquals(Set.of("alt.zip", "2020-01-01.zip", "02-01-2020.zip"), names(backup));
		assertTrue(Files.exists(heute) && Files.exists(heuteAlt) && Files.isDirectory(leer));
	}

	@Test
	void cleanUpDeletesTheOldestArchivesUntilTheFolderFits() throws IOException {
		Path backup = tmp.resolve("ziel/backupLogs");
		// This is the oldest file, but it is expected to survive, so only the .zip files are
		// counted as deletable.
		write(backup.resolve("notiz.log"), new byte[10]).toFile().setLastModified(1_000_000_000_000L);
		// 1.zip is the newest, 4.zip the oldest.
		for (int i = 1; i <= 4; i++) {
			write(backup.resolve(i + ".zip"), new byte[400_000]).toFile()
					.setLastModified(1_000_000_000_000L + (5 - i) * 60_000L);
		}

		// The total is 1,600,010 bytes. Deleting 4.zip leaves 1,200,010, which is still above
		// 1,024,001. Deleting 3.zip leaves 800,010, which fits, so 1.zip and 2.zip stay.
		run(cfg(tmp.resolve("quelle"), tmp.resolve("ziel"), 1_024_001));

		assertEquals(Set.of("notiz.log", "1.zip", "2.zip"), names(backup));
	}

	@Nested
	class Rules {
		@Test
		void sizeAtOrBelowTheMinimumKeepsTheDefault() throws IOException {
			Path backup = tmp.resolve("ziel/backupLogs");
			write(backup.resolve("1.zip"), new byte[600_000]);
			write(backup.resolve("2.zip"), new byte[600_000]);

			// 1,024,000 is not accepted, so the default applies. The default leaves both archives,
			// totalling 1,200,000 bytes, in place.
			run(cfg(tmp.resolve("quelle"), tmp.resolve("ziel"), 1_024_000));

			assertEquals(Set.of("1.zip", "2.zip"), names(backup));
		}

		@Test
		void badSizeDoesNotStopTheRun() throws IOException {
			Path quelle = tmp.resolve("quelle");
			write(quelle.resolve("2020-01-01/a.log"), "eins".getBytes());

			// A non-numeric size is passed. Archiving is still expected to happen.
			run(cfg(quelle, tmp.resolve("ziel"), "viel"));

			assertEquals(Map.of("a.log", "eins"), entries(tmp.resolve("ziel/backupLogs/2020-01-01.zip")));
		}

		@Test
		void backupFolderThatCannotBeMadeEndsTheRun() throws IOException {
			Path datei = write(tmp.resolve("datei"), "x".getBytes());
			Path log = write(tmp.resolve("quelle/2020-01-01/a.log"), "eins".getBytes());

			// The target lies under a regular file, so the backup folder cannot be created. The
			// source log must stay where it is.
			run(cfg(tmp.resolve("quelle"), datei.resolve("ziel"), 2000000));

			assertTrue(Files.exists(log));
		}

		@Test
		void subfolderThatFailsPartwayKeepsWhatWasNotArchived() throws IOException {
			Path ordner = tmp.resolve("quelle/2020-01-01");
			Path log = write(ordner.resolve("sub/b.log"), "zwei".getBytes());
			// A log file that cannot be read: its link points at nothing.
			Path link = Files.createSymbolicLink(ordner.resolve("sub/link.log"), Paths.get("weg.log"));

			run(cfg(tmp.resolve("quelle"), tmp.resolve("ziel"), 2000000));

			assertTrue(Files.isSymbolicLink(link));
			// The readable log must either still exist or have reached the archive. Either way it
			// is not lost.
			assertTrue(Files.exists(log)
					|| entries(tmp.resolve("ziel/backupLogs/2020-01-01.zip")).containsKey("sub/b.log"));
		}

		@Test
		void laterRunKeepsTheEarlierArchiveOfTheSameFolder() throws IOException {
			Path quelle = tmp.resolve("quelle");
			Path backup = tmp.resolve("ziel/backupLogs");
			write(quelle.resolve("2020-01-01/a.log"), "eins".getBytes());
			run(cfg(quelle, tmp.resolve("ziel"), 2000000));
			write(quelle.resolve("2020-01-01/b.log"), "zwei".getBytes());

			run(cfg(quelle, tmp.resolve("ziel"), 2000000));

			assertEquals(Map.of("a.log", "eins"), entries(backup.resolve("2020-01-01.zip")));
			// The second run of the same folder gets the _1 suffix instead of replacing the first
			// archive.
			assertEquals(Map.of("b.log", "zwei"), entries(backup.resolve("2020-01-01_1.zip")));
		}
	}

	/**
	 * size is an Object so that a test can pass a number or arbitrary text.
	 */
	private static String[] cfg(Path quelle, Path ziel, Object size) {
		return new String[] { "logsQuelle=" + quelle, "logsZiel=" + ziel, "backupLogs=backupLogs",
				"maxOrdnerGroesse=" + size };
	}

	private static void run(String... cfgLines) throws IOException {
		// This is a relative path, so the file lands in the working folder where main looks for
		// it.
		Files.write(Paths.get("BackupLogs.cfg"), Arrays.asList(cfgLines));
		BackupLogs.main(new String[0]);
	}

	private static Path write(Path file, byte[] content) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, content);
	}

	private static Set<String> names(Path dir) throws IOException {
		try (Stream<Path> list = Files.list(dir)) {
			return list.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	private static Map<String, String> entries(Path zip) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			for (var entry : Collections.list(file.entries())) {
				// Decoding uses the platform charset, the same one getBytes used when the logs
				// were written.
				entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes()));
			}
		}
		return entries;
	}
}
