package com.valriria;

import android.app.Activity;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;

/** The phone's part of a test: external storage, files, and the content view. */
final class Phone {
    private Phone() {}

    static File addStorage() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        return root;
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static SetupView setupView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (SetupView) content.getChildAt(0);
    }
}
