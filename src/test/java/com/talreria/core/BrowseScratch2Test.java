package com.talreria.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BrowseScratchTest.RealTabHost.class, BrowseScratchTest.RealTabSpec.class })
public class BrowseScratch2Test {

	static File content;

	static void copy(Path from, Path to) throws Exception {
		Files.walk(from).forEach(p -> {
			try {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
			} catch (Exception e) { throw new RuntimeException(e); }
		});
	}

	static void style(String style) throws Exception {
		if (content == null) {
			content = Files.createTempDirectory("content").toFile();
			copy(Paths.get("src/main/content"), content.toPath());
			System.setProperty("content.dir", content.getPath());
		}
		Path config = content.toPath().resolve("ContentService/App/Config");
		String s = new String(Files.readAllBytes(Paths.get("src/main/content/ContentService/App/Config")), StandardCharsets.UTF_8);
		s = s.replace("<key>SectionTabBarStyle</key>\n\t<string></string>", "<key>SectionTabBarStyle</key>\n\t<string>" + style + "</string>");
		s = s.replace("<key>AppStartPopups</key>\n\t<array/>", "<key>AppStartPopups</key>\n\t<array><dict><key>CID</key><string>c-welcome</string><key>TimeIntervalBeforeDisplay</key><integer>1</integer></dict></array>");
		s = s.replace("<date>2025-01-06T00:00:00Z</date>\n</dict>", "<date>2025-02-06T00:00:00Z</date>\n</dict>");
		Files.write(config, s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void drawer() throws Exception {
		style("DFM-Drawer-A");
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		BrowseScratchTest.waitFor(3000);
		System.out.println("XX style " + main.getApplicationConfiguration().getSectionTabBarStyle() + " popups " + main.getApplicationConfiguration().getAppStartPopups().size());
		System.out.println("XX holder " + main.findViewById(R.id.fragmentDrawerHolder).getVisibility() + " open=" + ((SlidingDrawer) main.findViewById(R.id.fragmentDrawer)).isOpened());
		GridView grid = (GridView) main.findViewById(R.id.gridSection);
		System.out.println("XX grid count " + grid.getAdapter().getCount() + " children " + grid.getChildCount());
		BrowseScratchTest.dump(main);
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("XX dialog " + d + " " + (d == null ? null : d.isShowing()));
		grid.performItemClick(null, 1, 1);
		Intent next = AppRunner.waitForNextActivity(main, 3000);
		System.out.println("XX next " + next + " " + (next == null ? null : next.getExtras()));
		FragmentTabsPager visit = (FragmentTabsPager) AppRunner.start(next);
		BrowseScratchTest.waitFor(2000);
		BrowseScratchTest.dump(visit);
	}

	@Test
	public void carousel() throws Exception {
		style("Carousel");
		FragmentTabsPager main = (FragmentTabsPager) AppRunner.startMainScreen();
		BrowseScratchTest.waitFor(3000);
		System.out.println("XX style " + main.getApplicationConfiguration().getSectionTabBarStyle());
		CarouselListView c = (CarouselListView) main.findViewById(R.id.scroll);
		System.out.println("XX carousel vis " + main.findViewById(R.id.carousal).getVisibility() + " adapter " + c.getAdapter() + " children " + c.getChildCount());
		main.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		main.getWindow().getDecorView().layout(0, 0, 720, 1280);
		BrowseScratchTest.waitFor(1000);
		System.out.println("XX carousel adapter " + c.getAdapter() + " children " + c.getChildCount());
		BrowseScratchTest.dump(main);
		if (c.getAdapter() != null) {
			c.performItemClick(c.getChildAt(1), 1, 0);
			Intent next = AppRunner.waitForNextActivity(main, 3000);
			System.out.println("XX next " + next + " " + (next == null ? null : next.getExtras()));
		}
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("XX dialog " + d + " " + (d == null ? null : d.isShowing()));
	}
}
