package m2.core.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

import aiur.nexus.setting.arbitor.SettingKey;
import aiur.nexus.setting.client.SettingManagerClient;
import m2.context.setting.collection.CollectionSetting;

/**
 * A copy of the sample home's settings (home/setting) in a temporary folder, made the home
 * (m2s.home) of the host stand-in, as server "main".
 */
public class TestHome {

	/** Returns the new home. */
	public static File open(TemporaryFolder tmp) throws IOException {
		File home = tmp.newFolder("home");
		Path from = new File("home/setting").toPath();
		Path to = new File(home, "setting").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
		System.setProperty("m2s.home", home.getPath());
		System.clearProperty("m2s.server");
		SettingManagerClient.getInstance().open(null);
		CollectionDestinationFactory.reload();
		return home;
	}

	/** The sample collection's setting, with its base directory in the given folder. */
	public static CollectionSetting sample(File base) {
		CollectionSetting cs = (CollectionSetting) SettingManagerClient.getInstance().getSetting(
				SettingKey.createCollectionKey("sample"));
		cs.setBaseDirectory(base.getPath());
		return cs;
	}
}
