/*
 * JAXB registry that creates an empty instance of each configuration and message type. Each method
 * only calls the no-argument constructor, so required attributes and lists stay unset until the
 * unmarshaller or the caller fills them.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public FileParserConfig createFileParserConfig() {
		return new FileParserConfig();
	}

	public HeaderRecord createHeaderRecord() {
		return new HeaderRecord();
	}

	public IgnoredLine createIgnoredLine() {
		return new IgnoredLine();
	}

	public Section createSection() {
		return new Section();
	}

	public RecordSequence createRecordSequence() {
		return new RecordSequence();
	}

	public Message createMessage() {
		return new Message();
	}

	public Error createError() {
		return new Error();
	}

	public Sequence createSequence() {
		return new Sequence();
	}

	public Entry createEntry() {
		return new Entry();
	}

	public Warn createWarn() {
		return new Warn();
	}

	public DataRecord createDataRecord() {
		return new DataRecord();
	}

	public Field createField() {
		return new Field();
	}

	/**
	 * A plain ConfigItem can be created here, although ModelPrinter.format rejects one.
	 */
	public ConfigItem createConfigItem() {
		return new ConfigItem();
	}

	public Else createElse() {
		return new Else();
	}

	public If createIf() {
		return new If();
	}

	public Info createInfo() {
		return new Info();
	}

}
