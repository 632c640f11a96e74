package com.velnovex.HaschakSistersSongsOffline;

import static com.velnovex.HaschakSistersSongsOffline.AndroidHost.PREFIX;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: plays the Android system's part for the app. It copies the files named in
 * -Dfiles (comma-separated) into the app's files folder, delivers the intents in the file named
 * in -Dintents, one a line, "Class ACTION key=value ...", and prints the app's broadcasts, its
 * notifications and the files in its files and cache folders. Class, action and keys that do not
 * start with "com." are under the app's package; "-" is no action. A value true or false is a
 * boolean, a number with L a long, a plain number an int, @array/name that resource's id, @files
 * the files folder, anything else a string. A line starting with + is delivered 0.5 s into the
 * one before it; any other once everything before it is done. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static String name(final String name) {
        return name.startsWith("com.") ? name : PREFIX + name;
    }

    private static int print(final AndroidHost host, int from) {
        for (; from < host.broadcasts.size(); from++) {
            final Intent broadcast = host.broadcasts.get(from);
            final StringBuilder text = new StringBuilder("  broadcast " + broadcast.getAction().substring(PREFIX.length()));
            final Bundle extras = broadcast.getExtras();
            for (String key : (extras == null ? List.<String>of() : extras.keySet())) {
                text.append(' ').append(key.replace(PREFIX, "")).append('=').append(extras.get(key));
            }
            System.out.println(text);
        }
        return from;
    }

    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost();
        int printed = 0;
        for (String path : System.getProperty("files", "").split(",")) {
            if (!path.isEmpty()) {
                Files.copy(new File(path).toPath(), new File(host.app.getFilesDir(), new File(path).getName()).toPath());
            }
        }
        for (String line : Files.readAllLines(new File(System.getProperty("intents")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("+")) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                line = line.substring(1).trim();
            } else {
                host.run();
            }
            printed = print(host, printed);
            final String[] words = line.split("\\s+");
            final Intent intent = new Intent().setClassName(host.app, name(words[0]));
            if (!words[1].equals("-")) {
                intent.setAction(name(words[1]));
            }
            for (int i = 2; i < words.length; i++) {
                final String key = name(words[i].substring(0, words[i].indexOf('=')));
                final String value = words[i].substring(words[i].indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+L")) {
                    intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.startsWith("@array/")) {
                    intent.putExtra(key, host.app.getResources().getIdentifier(value.substring(7), "array", host.app.getPackageName()));
                } else {
                    intent.putExtra(key, value.replace("@files", host.app.getFilesDir().getPath()));
                }
            }
            System.out.println("intent " + line);
            host.start(intent);
        }
        host.run();

        print(host, printed);
        for (String notification : host.notifications) {
            System.out.println("notification " + notification);
        }
        for (File folder : new File[] {host.app.getFilesDir(), host.app.getCacheDir()}) {
            for (File file : folder.listFiles()) {
                System.out.println((folder == host.app.getFilesDir() ? "files/" : "cache/") + file.getName() + " " + file.length());
            }
        }
    }
}
