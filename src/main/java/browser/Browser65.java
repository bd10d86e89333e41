/*
 * A file browser over the phone's drives "0:" and, on listed models, "4:" that lets the user
 * preview supported sound files and collect their paths. The constructor shows a root list, and
 * commandAction sends each selection to browseInto, which builds a new List for a folder and swaps
 * it in for the old one. Choosing an entry opens a folder or plays a file through one shared
 * Player, and the "+" command adds a file, or the matching files directly inside a folder, to
 * selectedFiles. Close runs the optional notifier, closes the player and detaches both lists.
 */
package browser;

import com.siemens.mp.io.File;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Browser65 implements CommandListener {	
	/**
	 * Stores selected files
	 */
	private Vector selectedFiles = new Vector();

	private Display display;
	private Displayable previous; 
	/**
	 * The list of the folder on screen; browseInto replaces it, and it is null before the first
	 * browse and after close.
	 */
	private List folder;
	private List root;
	private Command cmdClose = new Command("Закрыть", Command.BACK, 99);
	private Command cmdAdd = new Command("+", Command.OK, 0);

	private final String MY_FILES_FOLDER = "Мои файлы";
	private final String MY_FILES_PATH = "0:";
	private final String MMC_FOLDER = "Карта памяти";
	private final String MMC_PATH = "4:";

	private Runnable closeNotifier;

	/**
	 * The only player; browseInto, preview and close each close it, so at most one sound plays at
	 * a time.
	 */
	private Player player;

	public Browser65(Display display) {
		this.display = display;
		root = getRootFolder();
		display.setCurrent(root);

		try {
			// The icons are static, so they load once per class; a failed load is ignored and
			// leaves the icon null, and a list item with a null image shows text only.
			if (IMAGE_FOLDER == null)
				IMAGE_FOLDER = Image.createImage("/folder.png");
			if (IMAGE_FILE == null)
				IMAGE_FILE = Image.createImage("/file.png");
			if (IMAGE_MUSIC == null)
				IMAGE_MUSIC = Image.createImage("/music.png");
		} catch (Exception e) {
		}

	}

	/**
	 * Sets notifier runnable (interface), that will be notified when browser
	 * closes. This is optional.
	 * 
	 * @param runner
	 */
	public void setCloseNotifier(Runnable runner) {
		this.closeNotifier = runner;
	}

	public void commandAction(Command command, Displayable screen) {
		if (command == cmdClose) {
			if (closeNotifier != null)
				closeNotifier.run();

			if (player != null)
				player.close();

			// Detaching both lists stops them sending commands here; the display is not changed by
			// this method.
			root.setCommandListener(null);
			root.removeCommand(cmdClose);

			if (folder != null) {
				folder.setCommandListener(null);
				folder.removeCommand(cmdClose);
				folder.removeCommand(cmdAdd);
			}

			folder = null;
			root = null;
			return;
		}

		if (screen == root) {
			if (command == List.SELECT_COMMAND) {
				int selIndex = root.getSelectedIndex();
				String title = root.getString(selIndex);

				// The root item is matched by its text, so any item other than the local folder
				// opens the memory card.
				if (title.equals(MY_FILES_FOLDER))
					this.browseInto(MY_FILES_PATH);
				else
					this.browseInto(MMC_PATH);		
				}
		} else if (screen == folder) {
			if (command == List.SELECT_COMMAND) {
				int selIndex = folder.getSelectedIndex();
				// The list title holds the folder path with no trailing slash, and items 0 and 1
				// are "/" and "..", so real entries start at index 2 and their path is title + '/'
				// + name.
				String title = folder.getTitle();
				
				if (selIndex == 0) {// Root
					display.setCurrent(root);
				} else if (selIndex == 1) {
					// A title with no '/' is a drive such as "0:", so ".." goes back to root;
					// otherwise the path is cut at its last '/', for example "0:/Music/Rock" gives
					// "0:/Music".
					if (title.indexOf('/') == -1)
						display.setCurrent(root);
					else {						
						browseInto( title.substring(0, title.lastIndexOf('/')) );
					}
				} else { // Files and folders from list
					String file = title + '/' + folder.getString(selIndex);

					try {
						if (File.isDirectory(file))
							browseInto(file);
						else
							preview(file);
					} catch (Exception e) {
					}
				}
			} else if (command == cmdAdd) {
				int selIndex = folder.getSelectedIndex();
				String title = folder.getTitle();

				if (selIndex == 0 || selIndex == 1)// Selected root '/' or
					return;												   // parent '..' item
				String file = null;
				try {
					file = title + '/' + folder.getString(selIndex);
					if (File.isDirectory(file))
						addPath(file);
					else
						addFile(file);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the root list. If the phone supports MMC, appends the MMC item.
	 * 
	 * @return
	 */
	public List getRootFolder() {
		List result = new List(System.getProperty("microedition.platform"), Choice.IMPLICIT);
		result.append(MY_FILES_FOLDER, null);
		if (supportsMMC())
			result.append(MMC_FOLDER, null);

		result.setCommandListener(this);
		result.addCommand(cmdClose);
		return result;
	}

	/**
	 * Checks if this phone supports MMC card by matching the platform name
	 * against a list of known models.
	 * 
	 * @return
	 */
	public static boolean supportsMMC() {
		String[] models = { "S65", "CX75", "M75", "S75", "SG75" };
		for (int i = 0; i < models.length; i++) {
			// This is a substring test on the platform name, so any name that contains a listed
			// model counts.
			if (System.getProperty("microedition.platform").indexOf(models[i]) != -1)
				return true;
		}
		return false;
	}

	/**
	 * Returns selected files.
	 * 
	 * @return
	 */
	public String[] getSelectedFiles() {
		// Copy the vector to array
		String[] result = new String[selectedFiles.size()];
		for (int i = 0; i < selectedFiles.size(); i++)
			result[i] = (String) selectedFiles.elementAt(i);

		return result;
	}

	/**
	 * Clears selected files.
	 */
	public void clearSelection() {
		selectedFiles.removeAllElements();
	}

	/**
	 * Browses folder <b>path</b>
	 * 
	 * @param path
	 */
	public void browseInto(String path) {
		if (player != null)
			player.close();
		// The list title takes the path before the slash is added, which keeps the form
		// commandAction expects, such as "0:/Music".
		List list = new List(path, Choice.IMPLICIT);
		try {
			if (!path.endsWith("/"))
				path += '/';
			String[] files = File.list(path);

			// If the listing is null, the alert is shown and then files.length throws; the catch
			// returns, so the old folder list stays attached.
			if (files == null) {
				Alert a = new Alert("Папка пуста", "Папка не содержит файлов.", null, null);
				a.setTimeout(2000);
				display.setCurrent(a);
			}
			list.append("/", IMAGE_FOLDER);
			list.append("..", IMAGE_FOLDER);
			for (int j = 0; j < files.length; j++) {

				if (!File.isDirectory(path + files[j])) {
					boolean done = false;
					// The match is by suffix on the lowercased name against this class's own ext
					// list, so "SONG.MP3" gets the music icon.
					for (int i = 0; i < ext.length; i++)
						if (files[j].toLowerCase().endsWith(ext[i])) {
							list.append(files[j], IMAGE_MUSIC);
							done = true;
							break;
						}
					if (!done)
						list.append(files[j], IMAGE_FILE);
				} else {
					list.append(files[j], IMAGE_FOLDER);
				}
			}// end for each file
		} catch (Exception e) {
			return;
		}
		// Detach the previous list
		if (folder != null) {
			folder.setCommandListener(null);
			folder.removeCommand(cmdClose);
			folder.removeCommand(cmdAdd);
		}

		folder = list;
		folder.setCommandListener(this);
		folder.addCommand(this.cmdClose);
		folder.addCommand(this.cmdAdd);
		display.setCurrent(folder);
	}

	/**
	 * Plays the file <b>path</b>
	 * 
	 * @param path Path to preview
	 */
	public void preview(String path) {
		try {
			// A file with no supported suffix is ignored without any message.
			for (int i = 0; i < ext.length; i++)
				if (path.toLowerCase().endsWith(ext[i])) {
					if (player != null)
						player.close();
					player = Manager.createPlayer("file:///" + path);
					player.start();
					return;
				}
		} catch (Exception e) {
			Alert a = new Alert("Воспроизведение",
					"Невозможно воспроизвести файл " + path.substring(path.indexOf('/')), null, null);
			a.setTimeout(2000);
			display.setCurrent(a);
		}
	}

	/**
	 * Adds folder to pool
	 * 
	 * @param parentFolder Folder to append to pool
	 */
	public void addPath(String parentFolder) {
		// Only direct children are scanned, not subfolders, and there is no check for duplicates,
		// so adding a folder twice lists its files twice.
		int count = 0;
		try {
			String[] listing = File.list(parentFolder);
			for (int i = 0; i < listing.length; i++) {
				String file = parentFolder + '/' + listing[i];
				for (int j = 0; j < ext.length; j++) {
					if (listing[i].toLowerCase().endsWith(ext[j])) {
						// The continue moves on to the next extension, so a folder whose name ends
						// in an extension is never added.
						if (File.isDirectory(file))
							continue;
						selectedFiles.addElement(file);
						count++;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		Alert a = new Alert("Добавление папки", "Добавлено " + count + " файл(а, ов) из папки " + parentFolder, null,
				null);
		// When nothing was added, including when the listing failed, the count message is replaced
		// by a "not found" message.
		if (count == 0)
			a.setString("В папке " + parentFolder + " не найдено ни одного музыкального файла");
		a.setTimeout(2000);
		display.setCurrent(a);
	}
	/**
	 * Adds single file to pool
	 * @param file File to append to pool
	 */
	public void addFile(String file) {
		boolean done = false;
		try {
			for (int j = 0; j < ext.length; j++) {
				if (file.toLowerCase().endsWith(ext[j])) {
					// The continue moves on to the next extension, so a directory falls through
					// and gets the "not supported" alert.
					if (File.isDirectory(file))
						continue;
					selectedFiles.addElement(file);
					done = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		if (done)
			return;
		Alert a = new Alert("Добавление файла",
				"Формат файла " + file.substring(file.lastIndexOf('/') + 1) + " не поддерживается", null, null);
		a.setTimeout(2000);
		display.setCurrent(a);
	}
	
	private static Image IMAGE_FOLDER = null;
	private static Image IMAGE_FILE = null;

	private static Image IMAGE_MUSIC = null;

	/**
	 * These suffixes have no leading dot and are matched case-insensitively in browseInto,
	 * preview, addPath and addFile.
	 */
	private String[] ext = { "wav", "mid", "mp3", "amr", "aac", "imy" };

}
