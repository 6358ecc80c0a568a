package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Diese Klasse ist die Hauptklasse des Programms und führt alles Notwendige
 * durch
 * 
 */
public class BackupLogs {
	// Konfigurationsdatei
	private String configDatei = "BackupLogs.cfg";
	// Quelle für alte Logs
	private String logsQuelle = "/var/lib/Home-Controller/logs";
	// Ziel für die neuen Logpakete
	private String logsZiel = "/var/lib/Home-Controller/logs";
	// Maximale Ordnergröße
	private long maxOrdnerGroesse = 512000000L;
	// Name des Backup Ordners
	private String backupLogs = "backupLogs";
	// Einstellungen der Konfigurationsdatei
	private Properties einstellungen;
	// Datumsformat (veraltet)
	private SimpleDateFormat dateFormatalt = new SimpleDateFormat("dd-MM-yyyy");
	// Datumsformat (aktuell)
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Konstruktor JAVA - Version
	 */
	private BackupLogs() {
		// Cleanup runs before compression and sees only the existing .zip files. The new archives
		// are not counted against the size limit until the next run.
		if (init()) {
			if (cleanUpOldLogs()) {
				compressOldLogs();
			}
		}
	}

	/**
	 * Diese Methode startet die notwendigen Klassen und Variablen
	 * 
	 * @return Ob alles Notwendige gestartet wurde
	 */
	private boolean init() {

		// Lade Einstellungen von Dateien
		File config = new File(configDatei);
		// Without a config file, all defaults above apply.
		if (config.exists()) {
			einstellungen = new Properties();
			try (FileInputStream in = new FileInputStream(configDatei)) {
				einstellungen.load(in);
				// backupLogs
				String tmpbackupLogs = einstellungen.getProperty("backupLogs");
				if (tmpbackupLogs != null && !tmpbackupLogs.isEmpty()) {
					// Quotes are stripped, so values may be written either quoted or unquoted in
					// the file.
					backupLogs = tmpbackupLogs.replace("\"", "");
				}

				// logsQuelle
				String tmplogsQuelle = einstellungen.getProperty("logsQuelle");
				if (tmplogsQuelle != null && !tmplogsQuelle.isEmpty()) {
					logsQuelle = tmplogsQuelle.replace("\"", "");
				}
				// logsZiel
				String tmplogsZiel = einstellungen.getProperty("logsZiel");
				if (tmplogsZiel != null && !tmplogsZiel.isEmpty()) {
					logsZiel = tmplogsZiel.replace("\"", "");
				}

				// maxOrdnerGroesse
				long tmpmaxOrdnerGroesse = Long.parseLong(einstellungen.getProperty("maxOrdnerGroesse"));
				// Values of 1,024,000 bytes or less are ignored and the 512,000,000 default stays.
				if (tmpmaxOrdnerGroesse > (1024 * 1000)) {
					maxOrdnerGroesse = tmpmaxOrdnerGroesse;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (NumberFormatException nfe) {
				// A bad or missing size does not stop the run; the default limit is kept.
				nfe.printStackTrace();
			}
		}

		// Überprüfe ob backupLogs Ordner existiert
		logsZiel = logsZiel + "/" + backupLogs;
		// Lade File
		File f = new File(logsZiel);
		// Überprüfe ob existiert und erstelle
		if (!f.exists()) {
			// If the backup folder cannot be created, the constructor does nothing else.
			if (!f.mkdirs()) {
				// Erstellen nicht erfolgreich
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}

	}

	/**
	 * Diese Methode versucht alle nicht aktuellen Logs-Verzeichnisse in der
	 * logsQuelle zu komprimieren und in die logsZiel zu verschieben
	 */
	private void compressOldLogs() {
		// Aktuelles Datum
		Date date = new Date(System.currentTimeMillis());

		// Log-Quellverzeichnis
		File logDir = new File(logsQuelle);
		// Existiert Verzeichnis?
		if (logDir.exists()) {
			// Lade alle Dateien darunter
			File[] list = logDir.listFiles();
			// Durchsuche alle Verzeichnisse
			for (int i = 0; i < list.length; i++) {
				// Ist der Unterpunkt ein Verzeichnis?
				if (list[i].isDirectory()) {
					// Ist der Unterpunkt nicht das aktuelle Verzeichnis?
					if (!list[i].getName().equals(dateFormat.format(date))
							&& !list[i].getName().equals(dateFormatalt.format(date))) {
						// Ist Verzeichnis nicht leer?
						if (list[i].listFiles().length > 0) {
							// Ist das Verzeichnis nicht der backupLogs - Ordner?
							if (!list[i].getName().equals(backupLogs)) {

								// Bereite den Namen der Zieldatei vor
								String zipName = logsZiel + "/" + list[i].getName();
								// Bereite OutputStream vor
								ZipOutputStream zos = null;

								try {
									String fileName = zipName + ".zip";
									File f = new File(fileName);
									// An archive of that name from an earlier run is kept; the new one
									// gets a number.
									for (int n = 1; f.exists(); n++) {
										f = new File(zipName + "_" + n + ".zip");
									}
									// OutputStream für die .zip-Datei
									zos = new ZipOutputStream(new FileOutputStream(f.getCanonicalPath()));

									// Versuche die Komprimierung des Verzeichnisses
									if (zipDir(zipName, list[i].getCanonicalPath(), list[i], zos)) {
										// The last entry is closed before the archive is closed.
										zos.flush();
										zos.closeEntry();
										zos.close();
										// This only removes the folder if zipDir has already
										// deleted everything inside it.
										list[i].delete();
									}

								} catch (ZipException ze) {
									ze.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									try {
										if (zos != null)
											zos.close();
									} catch (IOException e) {
									}
								}
							}

						}
					}

				}

			}
		}

	}

	/**
	 * Diese Methode löscht alte, hoffentlich verarbeitete, Logs zum sparen von
	 * Speicherplatz, falls die Speicherkapazität auf dem Ziellaufwerk nicht
	 * auspricht
	 * 
	 * @return immer true
	 */
	private boolean cleanUpOldLogs() {
		File logDir = new File(logsZiel);
		File[] list = logDir.listFiles();

		// Sortiere Dateien nach ihrem Alter (älteste zuerst)
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				// Sorting by lastModified ascending puts the oldest archive first, so it is
				// deleted first.
				if (o1.lastModified() > o2.lastModified()) {
					return 1;
				} else if (o1.lastModified() < o2.lastModified()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		// The size counts subfolders recursively, but the loop below deletes only top-level .zip
		// files, oldest first.
		long actSize = getFolderSize(logDir);
		// Solange der Ordner größer als die maximal zugelassene Größe ist UND
		// alle Dateien im Ordner noch nicht abgearbeitet sind
		for (int index = 0; actSize > maxOrdnerGroesse && index < list.length; index++) {
			// Wenn es sich um keinen Ordner, aber um eine .zip Datei handelt
			if (list[index].isFile() && list[index].getName().endsWith(".zip")) {
				// Lösche
				list[index].delete();
				// Hole erneut die aktuelle Größe des Ordners
				actSize = getFolderSize(logDir);
			}
		}

		// Always true, so compression runs whenever init succeeded.
		return true;
	}

	/**
	 * Diese Methode berechnet die Größe eines Ordners rekursiv
	 * 
	 * @param folder
	 *            Der zu bearbeitende Ordner
	 * @return Größe des Verzeichnis
	 */
	private long getFolderSize(File folder) {
		long size = 0;

		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				size += file.length();
			} else {
				size += getFolderSize(file);
			}
		}

		return size;
	}

	/**
	 * Diese Methode dient der Komprimierung von einem Verzeichnis rekursiv. Dazu
	 * wird ein übergebenes Verzeichnis als .zip komprimiert und in den
	 * übergebenen OutputStream geschrieben; komprimierte Dateien werden gelöscht
	 * 
	 * @param zipName
	 *            Name der Zieldatei (ohne Endung)
	 * @param dirToZip
	 *            Pfad des Basisverzeichnisses für die Eintragsnamen
	 * @param dirToZipFile
	 *            Das zu komprimierende Verzeichnis
	 * @param zos
	 *            OutputStream der .zip-Datei
	 * @return Erfolg der Komprimierung
	 */
	private boolean zipDir(String zipName, String dirToZip, File dirToZipFile, ZipOutputStream zos) {
		String name;
		int len;
		byte[] buffer;
		FileInputStream fis = null;

		try {
			if (zipName != null && dirToZip != null && dirToZipFile != null && zos != null) {
				// Prüfe Übergebenes Objekt ein Verzeichnis ist
				if (dirToZipFile.isDirectory()) {

					// Gehe durch alle Datein im Verzeichnis (des Verzeichnis)
					for (File file : dirToZipFile.listFiles()) {

						// Ist weiteres Unterverzeichnis?
						if (!file.isDirectory()) {

							// Inputstream für die zu komprimierende Datei
							fis = new FileInputStream(file);

							// Erhalte den vollen Pfad zur Datei
							String path = file.getCanonicalPath();

							// Extrahiere den variablen Pfad
							name = path.substring(dirToZip.length(), path.length());

							// Prüfe ersten char /
							if (name.substring(0, 1).equals(File.separator)) {
								// The entry name is made relative to the base path. For example,
								// with base "/a/b" and file "/a/b/x/y.log", the name is "/x/y.log"
								// before this line and "x/y.log" after it.
								name = name.substring(1, name.length());
							}

							// Neuer Zip-Entry
							zos.putNextEntry(new ZipEntry(name));

							// Komprimiere stetig in Blöcken von 4096 Bytes
							buffer = new byte[4096];
							while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
								zos.write(buffer, 0, len);
							}

							// The stream is closed before the delete so the file is no longer held
							// open.
							fis.close();
							if (!file.isFile()) {
								// File existiert nicht
							} else {
								file.delete();
							}

						} else {
							// dirToZip is passed unchanged, so entries in subfolders keep their
							// path relative to the top folder.
							if (!zipDir(zipName, dirToZip, file, zos)) {
								// The subfolder keeps the files that were not archived.
								return false;
							}
							// The subfolder is removed only after its files have been written and
							// deleted.
							deleteDirectory(file);
						}
					}

				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Diese Methode löscht rekursiv alle Unterverzeichnisse bzw. Dateien
	 * 
	 * @param file
	 *            Datei, die gelöscht werden soll
	 * @return Erfolg der Löschung
	 */
	private boolean deleteDirectory(File file) {
		// Wenn nicht der BackupLogs Ordner
		if (!file.getName().equals(backupLogs)) {
			// Versuch der Datei-Löschung
			if (file.delete()) {
				return true;
				// Fehlgeschlagener Versuch der Datei-Löschung
			} else {
				// File.delete fails on a non-empty directory, so its children are deleted
				// recursively instead. The directory itself stays in place and this call returns
				// false.
				for (File f : file.listFiles()) {
					deleteDirectory(f);
				}
			}
		} else {
			// Wenn es sich um den BackupLogs Ordner handelt -> nicht löschen
			return true;
		}

		return false;
	}

	/**
	 * Hauptmethode (JAVA)
	 * 
	 * @param args
	 *            Argumente der Kommandozeile
	 */
	public static void main(String[] args) {
		// All of the work runs inside the constructor.
		new BackupLogs();
	}
}
