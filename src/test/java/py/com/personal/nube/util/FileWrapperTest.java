package py.com.personal.nube.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWrapperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileWrapper<File> file(String name, int size) throws IOException {
		File f = folder.newFile(name);
		Files.write(f.toPath(), new byte[size]);
		return new FileWrapper<File>(f);
	}

	@Test
	public void sizeStringTruncatesToWholeKilobytesAndMegabytes() throws Exception {
		assertEquals("0 KB", file("a", 1023).getSizeString());
		assertEquals("1 KB", file("b", 1536).getSizeString());
		assertEquals("1023 KB", file("c", 1024 * 1024 - 1).getSizeString());
		assertEquals("1 MB", file("d", 1572864).getSizeString());
	}

	@Test
	public void localIconFollowsTheExtension() throws Exception {
		assertEquals("iconopdf.png", file("Informe.PDF", 1).getIcon());
		assertEquals("iconopng.png", file("captura.png", 1).getIcon());
		assertEquals("msword.png", file("carta.docx", 1).getIcon());
		assertEquals("_default.png", file("LEEME", 1).getIcon());
		assertEquals(null, new FileWrapper<File>(folder.newFolder("Fotos.jpg")).getIcon());
	}
}
