package com.talrero.is.scaffolding.model;

import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.InfoConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.config.ServiceConfig;
import com.wm.data.IData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Holds the application data stored and read from an application YAML model
 *
 * @see Model
 */
public class ScaffoldingModel extends ModelBase {

  private static final long serialVersionUID = 7553306910555495455L;

  /**
   * The base scaffolding to be used if no other scaffolding was specified
   */
  static final String DEFAULT_SCAFFOLD_MODEL = "int-scaffold";

  /**
   * Shared by all load and dump calls, so its constructor and representer settings apply to every
   * model.
   */
  private static final Yaml yaml = new Yaml(new ModelConstructor(ScaffoldingModel.class), new ModelRepresenter());

  /**
   * Default initial model: blank for all fields except set the initial version
   *
   */
  ScaffoldingModel() {
    // Both services and packages are empty rather than null, which passes the null check in the
    // full constructor.
    this(Model.getCurrentVersion(), Collections.emptySet(), Collections.emptyList(), Collections.emptyList(), new Properties(),
      Collections.emptySet());
  }

  /**
   * Constructor to set all of the instance fields
   *
   * @param version a valid app model version
   * @param tags the tags for the application being interrogated
   * @param packages the list of package details association with this application
   * @param configurationVariables the list of configuration Variables association with this application
   */
  ScaffoldingModel(String version, Set<String> tags, List<ServiceConfig> services, List<PackageDependency> packages,
    Properties configurationVariables) {
    this(version, tags, services, packages, configurationVariables, Collections.emptySet());
  }

  /**
   * Constructor to set all of the instance fields
   *
   * @param version a valid app model version
   * @param tags the tags for the application being interrogated
   * @param packages the list of package details association with this application
   * @param configurationVariables the list of configuration Variables association with this application
   * @param security the list of security components for this application
   */
  ScaffoldingModel(String version, Set<String> tags, List<ServiceConfig> services, List<PackageDependency> packages,
    Properties configurationVariables, Set<SecurityConfig> security) {
    // Passing this tags set to InfoConfig always fixes the info name to the default scaffold
    // model.
    super(version, new InfoConfig(DEFAULT_SCAFFOLD_MODEL, tags), packages, configurationVariables, security);
    // At least one of the two lists must be given; a null services list alone becomes an empty
    // list.
    if( services == null && packages == null ) {
      throw new IllegalArgumentException("services and packages cannot both be null");
    }
    // Copied, so later changes to the caller's list do not affect the model; the empty fallback is
    // immutable, so callers must not add to it.
    this.services = services == null ? Collections.emptyList() : new ArrayList<>(services);
  }

  /**
   * Constructor to set all of the instance fields
   *
   * @param version a valid app model version
   * @param infoConfig the info configuration details
   * @param services the list of service details associated with this model
   * @param packages the list of package details associated with this model
   * @param configurationVariables the list of configuration variables associated with this application
   * @param security the list of security components for this application
   */
  ScaffoldingModel(String version, InfoConfig infoConfig, List<ServiceConfig> services, List<PackageDependency> packages,
    Properties configurationVariables, Set<SecurityConfig> security) {
    // A null infoConfig falls back to the default scaffold name with a new mutable tag set.
    super(version, infoConfig == null ? new InfoConfig(DEFAULT_SCAFFOLD_MODEL, new HashSet<>()) : infoConfig, packages,
      configurationVariables, security);
    if( services == null && packages == null ) {
      throw new IllegalArgumentException("services and packages cannot both be null");
    }
    this.services = services == null ? Collections.emptyList() : new ArrayList<>(services);
  }

  /**
   * Creates an {@link ScaffoldingModel} from the {@link InputStream}.
   *
   * @param scaffolding the {@link InputStream} containing the application model YAML text
   * @return an initialized {@link ScaffoldingModel}
   */
  static ScaffoldingModel load(InputStream scaffolding) {
    return yaml.loadAs(scaffolding, ScaffoldingModel.class);
  }

  /**
   * Creates an {@link ScaffoldingModel} from the {@link String}.
   *
   * @param scaffolding the string representation containing the application model YAML text
   * @return an initialized {@link ScaffoldingModel}
   */
  static ScaffoldingModel load(String scaffolding) {
    return yaml.loadAs(scaffolding, ScaffoldingModel.class);
  }



  /**
   * Creates a YAML representation of this model and returns it
   *
   * @return the YAML representation of this model
   */
  public String dump() {
    // Always dumped as a plain map in block style, using ModelRepresenter to drop nulls and empty
    // collections.
    return yaml.dumpAs(this, Tag.MAP, DumperOptions.FlowStyle.BLOCK);
  }

  /**
   * The services instances defined for this model.
   */
  private List<ServiceConfig> services;


  public List<ServiceConfig> getServices() {
    return services;
  }

  /**
   * Stored as given with no copy or null check, unlike the constructors.
   */
  public void setServices(List<ServiceConfig> services) {
    this.services = services;
  }

  /**
   * Returns a list of Map instances that represent the Map equivalent of the {@link ServiceConfig} stored in this model. Each
   * Map uses the attribute names as the keys and the model attribute values as the map values
   *
   * @return a list of Map instances representing this model service details data structure
   */
  public List<Map<String, Object>> getServicesAsListOfMap() {
    // Throws if services was set to null through setServices, since getServices streams it
    // directly.
    return getServices(ServiceConfig::getConfigAsMap).collect(Collectors.toList());
  }

  /**
   * Returns an {@link IData} array that represents the {@link ServiceConfig} stored in this model. Each
   * {@link IData} uses the attribute names as the keys and the model attribute values as the {@link IData} values
   *
   * @return an {@link IData} array representing this model service details data structure
   */
  public IData[] getServicesAsIDataArray() {
    return getServices(ServiceConfig::getConfigAsIData).toArray(IData[]::new);
  }

  /**
   * Merges the <code>other</code> Model into this model. Configuration variables already set on this instance
   * are not overwritten.
   *
   * @param other the Model to apply
   */
  @Override
  public void merge(Model other) {
    super.merge(other);
    // Runs after the base merge, and putIfAbsent keeps values already set here, so this model wins
    // on conflicting keys.
    other.getConfigurationVariables().forEach((key, value) -> getConfigurationVariables().putIfAbsent(key, value));
  }

  /**
   * Returns a Map representation of the ScaffoldingModel object than can be consumed by Service nodes
   *
   * @see Map
   */
  @Override
  public Map<String, Object> getAsMap() {
    Map<String, Object> map = super.getAsMap();
    // Services and configuration variables are added only when non-empty, matching how the YAML
    // output omits empty collections.
    if( services != null && !services.isEmpty() ) {
      map.put("services", getServicesAsListOfMap());
    }
    if( configurationVariables != null && !configurationVariables.isEmpty() ) {
      map.put("configurationVariables", configurationVariables);
    }
    return map;
  }





  @Override
  public boolean equals(Object o) {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;
    // Services take part in equality on top of the base class fields.
    if( !super.equals(o) )
      return false;
    ScaffoldingModel that = (ScaffoldingModel) o;
    return Objects.equals(services, that.services);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), services);
  }

  @Override
  public String toString() {
    return "ScaffoldingModel{" + "services=" + services + "} " + super.toString();
  }

  /**
   * Private common implementation to maintain stream performance while applying {@link Function} to each element in the stream
   *
   * @param <T>
   * @param function the type conversion to apply to the stream elements
   * @return A resulting stream of type T object resulting from executing the function on each element in the model stream
   */
  private <T> Stream<T> getServices(Function<ServiceConfig, T> function) {
    // Assumes services is non-null.
    return services.stream().map(function);
  }


  /**
   * Combines the given service configs with the existing ones: matching services (by name, ignoring case) get their
   * package and configuration dependencies merged, unmatched existing services are appended
   */
  private List<ServiceConfig> mergeServiceConfigs(List<ServiceConfig> newServiceConfigs) {
    // A null input keeps the existing list itself, not a copy.
    if (newServiceConfigs == null) {
      return this.getServices();
    }

    // New configs come first and are kept; the existing ones are only merged into them or appended
    // after them.
    List<ServiceConfig> mergedServiceConfigs = new ArrayList<>(newServiceConfigs);

    if (this.getServices() != null && !this.getServices().isEmpty()) {
      this.getServices().stream()
        .filter(Objects::nonNull)
        .filter(existingConfig -> existingConfig.getServiceName() != null)
        .forEach(existingConfig -> {
          // Only the first new config whose name matches, ignoring case, is updated; later
          // duplicates are kept unchanged.
          Optional<ServiceConfig> matchingConfig = newServiceConfigs.stream()
            .filter(newConfig -> newConfig.getServiceName() != null && newConfig.getServiceName().equalsIgnoreCase(existingConfig.getServiceName()))
            .findFirst();

          if (matchingConfig.isPresent()) {
            List<PackageDependency> mergedPackageDependencies = mergePackageDependencies(
              existingConfig.getPackages(),
              matchingConfig.get().getPackages());
            // Changes the matched ServiceConfig object itself, so the caller's input list sees the
            // merged dependencies.
            matchingConfig.get().setPackages(mergedPackageDependencies);
            List<ConfigDependency> mergedConfigDependencies = mergeConfigDependencies(
              existingConfig.getConfigurations(),
              matchingConfig.get().getConfigurations());
            matchingConfig.get().setConfigurations(mergedConfigDependencies);
          } else {
            // Existing services with no match by name are kept, appended after all the new ones.
            mergedServiceConfigs.add(existingConfig);
          }
        });
    }

    return mergedServiceConfigs;
  }
}
