package org.bradetia.util.io;

public class TgFile {
}
