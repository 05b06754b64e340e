package py.com.personal.nube.wsclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RESTUtilTest {

	@Test
	public void encodeEscapesReservedCharactersAndEveryUtf8Byte() {
		assertEquals("informe%20final.pdf", RESTUtil.encode("informe final.pdf"));
		assertEquals("a%2Bb%26c%3F%2F.txt", RESTUtil.encode("a+b&c?/.txt"));
		assertEquals("m%C3%BAsica.mp3", RESTUtil.encode("música.mp3"));
		// "À" is C3 80 in UTF-8
		assertEquals("%C3%80.jpg", RESTUtil.encode("À.jpg"));
	}
}
