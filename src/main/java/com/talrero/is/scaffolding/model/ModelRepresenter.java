package com.talrero.is.scaffolding.model;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Representor to handle the proper representation of complex types within the application YAML models
 *
 */
public class ModelRepresenter extends Representer {

  public ModelRepresenter() {
    // Default dumper options; the caller of dump chooses tag and block flow style for each call.
    super(new DumperOptions());
    // Lets YAML keys with no matching bean property be ignored on load instead of failing.
    this.getPropertyUtils().setSkipMissingProperties(true);
  }

  /**
   * Override that removes null properties and empty sequences and maps
   *
   * @param property The property we are representing
   * @param propertyValue the value of the property
   */
  @Override
  protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
    // Returning null drops the property from the output entirely, so null fields never appear as
    // explicit nulls.
    if( propertyValue == null ) {
      return null;
    }
    /*
    * Represent configurationVariables as a plain key/value mapping
    */
    if( propertyValue instanceof Properties ) {
      // Only this property name gets the plain key/value form; other Properties values fall
      // through to representMapping and become a name/value sequence.
      if( property.getName().equals("configurationVariables") ) {
        ScalarNode nodeKey = (ScalarNode) representData(property.getName());
        Node nodeValue = representConfigurationVariables((Properties) propertyValue);
        return new NodeTuple(nodeKey, nodeValue);
      }
    }

    // Empty collections are checked only after the superclass builds the node, because emptiness
    // is judged on the represented node, not the Java value.
    NodeTuple nodeTuple = super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
    Node valueNode = nodeTuple.getValueNode();
    // Remove sequences and Maps that end up with no data
    if( valueNode instanceof SequenceNode && ((SequenceNode) valueNode).getValue().isEmpty() ) {
      return null;
    }
    if( valueNode instanceof MappingNode && ((MappingNode) valueNode).getValue().isEmpty() ) {
      return null;
    }
    return nodeTuple;
  }

  /**
   * Override that writes out {@link Properties} data as a sequence of name/value mappings
   *
   * @param tag the {@link Tag}
   * @param mapping the Map to represent
   * @param flowStyle the flow style to use to represent the node
   */
  @Override
  protected Node representMapping(Tag tag, Map<?, ?> mapping, DumperOptions.FlowStyle flowStyle) {
    // A Properties value is written as a block sequence of {name, value} mappings, e.g. a=1
    // becomes "- name: a / value: 1".
    if( mapping instanceof Properties ) {
      List<Node> nodes = mapping.entrySet()
        .stream()
        .map(it -> new MappingNode(tag, List.of(new NodeTuple(representData("name"), representData(it.getKey())), new NodeTuple(
          representData("value"),
          representData(it.getValue()))), flowStyle))
        .collect(Collectors.toList());
      return new SequenceNode(Tag.SEQ, nodes, DumperOptions.FlowStyle.BLOCK);
    }
    return super.representMapping(tag, mapping, flowStyle);
  }

  private Node representConfigurationVariables(Properties properties) {
    // Entry order follows the Properties table iteration order, so the output key order is not
    // guaranteed to match insertion order.
    List<NodeTuple> nodes = properties.entrySet()
      .stream()
      .map(it -> new NodeTuple(representData(it.getKey()), representData(it.getValue())))
      .collect(Collectors.toList());

    return new MappingNode(Tag.MAP, nodes, DumperOptions.FlowStyle.BLOCK);
  }
}
