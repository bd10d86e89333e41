package browser;

import com.siemens.mp.io.File;

import java.util.Vector;

/**
 * Memory card folders are searched before RAM folders, so card files come first in the result.
 */
public abstract class AutoSearch {
	private static String ext[] = { "mp3", "wav" };
	/**
	 * Where to search files. Default: [4:]/Sounds, 4:/Music, 4:/Mp3, 0:/Sounds,
	 * 0:/Music, 0:/Mp3
	 */
	private static String folder[] = { "Sounds", "Music", "Mp3" };

	/**
	 * Ищет все поддерживаемые файлы в папках с названиями из массива <b>folder</b>
	 * 
	 * @return Найденные файлы
	 */
	public static final String[] findFiles() {
		Vector v = new Vector();

		// Search on memory card
		if (Browser65.supportsMMC())
			for (int i = 0; i < folder.length; i++)
				recurseSearch("4:/" + folder[i], v);

		// Search on RAM (0:)
		for (int i = 0; i < folder.length; i++)
			recurseSearch("0:/" + folder[i], v);

		// Copy files to array
		String[] result = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			result[i] = (String) v.elementAt(i);
		return result;
	}

	/**
	 * Ищет все поддерживаемые файлы в указанной папке и во всех вложенных
	 * подпапках любого уровня вложенности
	 * 
	 * @param parentFolder Папка, в которой искать
	 * @param v            Вектор, в котором хранить результат
	 */
	private static void recurseSearch(String parentFolder, Vector v) {
		if (parentFolder == null)
			return;
		try {
			// First search for files
			final String[] listing = File.list(parentFolder);
			if (listing == null)
				return;
			for (int i = 0; i < listing.length; i++) {
				// Paths are joined without a trailing slash, e.g. "0:/Music" + '/' + "a.mp3" gives
				// "0:/Music/a.mp3".
				String path = parentFolder + '/' + listing[i];
				if (File.isDirectory(path))
					continue;
				for (int j = 0; j < ext.length; j++)
					if (path.toLowerCase().endsWith(ext[j])) {
						v.addElement(path);
						break;
					}
			}

			// Then for folders
			for (int i = 0; i < listing.length; i++) {
				String path = parentFolder + '/' + listing[i];
				if (File.isDirectory(path))
					recurseSearch(path, v);
			}
		} catch (Exception e) {
			// A failure ends the search of this folder and its remaining subfolders, but keeps
			// everything already added to v.
			return;
		}
	}
}
