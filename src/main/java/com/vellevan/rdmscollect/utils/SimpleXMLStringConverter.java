package com.vellevan.rdmscollect.utils;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Simple XML converter for String values: an empty or nil element reads as "" rather than null.
 * Used through a RegistryStrategy (or @Convert with an AnnotationStrategy).
 */
public class SimpleXMLStringConverter implements Converter<String> {

    @Override
    public String read(InputNode node) throws Exception {
        String value = node.getValue();
        return (value == null) ? "" : value;
    }

    @Override
    public void write(OutputNode node, String value) throws Exception {
        node.setValue(value == null ? "" : value);
    }
}
