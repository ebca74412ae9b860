package org.bradetia.util.conv;

public class FileNameMapper {
}
