/*
 * SnakeYAML constructor that lets a Properties-typed value be written in YAML as a list of
 * two-entry mappings instead of a plain map. Every other node goes through the default
 * construction. ManifestModel builds its Yaml with this constructor.
 */
package com.talrero.is.scaffolding.model;

import java.util.Properties;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

public class ModelConstructor  extends Constructor {

    public ModelConstructor(Class<?> theRoot) {
        super(theRoot, new LoaderOptions());
    }

    @Override
    protected Object constructObject(Node node) {
        // A Properties value given as a list of key/value mappings is collected into a Properties object
        if(node instanceof SequenceNode && node.getType().equals(Properties.class)) {
            // The first mapping value of each list item becomes the key and the second becomes the
            // value, whatever the field names are: an item with name "a" and value "b" gives a=b.
            // On a repeated key the first value is kept.
            return ((SequenceNode)node).getValue().stream()
                    .collect(Collectors.toMap(
                                    it -> ((ScalarNode)((NodeTuple)((MappingNode)it).getValue().get(0)).getValueNode()).getValue()
                                    , it -> ((ScalarNode)((NodeTuple)((MappingNode)it).getValue().get(1)).getValueNode()).getValue()
                                    , (o1, o2) -> o1
                                    , Properties::new
                            )
                    )
            ;
        }
        return super.constructObject(node);
    }

}
