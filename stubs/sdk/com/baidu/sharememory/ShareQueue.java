// Stands in for com.baidu.sharememory's queue: a first-in first-out list of strings (one a line) kept
// in a file.
package com.baidu.sharememory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class ShareQueue {
    public final File file;
    public final LinkedList<String> items = new LinkedList<>();

    public ShareQueue(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                java.util.Scanner scanner = new java.util.Scanner(file, "UTF-8");
                while (scanner.hasNextLine()) {
                    items.add(scanner.nextLine());
                }
                scanner.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /** The oldest item, or null. */
    public synchronized String top() {
        return items.peekFirst();
    }

    public synchronized void pop() {
        items.pollFirst();
        save();
    }

    public synchronized void push(String item) {
        items.addLast(item.replace("\n", " "));
        save();
    }

    public void save() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String item : items) {
                writer.write(item);
                writer.write('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
