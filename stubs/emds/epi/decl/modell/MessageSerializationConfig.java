// Stand-in for the platform's serialization settings of a stream channel; the platform's formats are not rebuilt.
package emds.epi.decl.modell;

public class MessageSerializationConfig {
}
