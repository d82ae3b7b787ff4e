// Stand-in for the platform's severity of a validation row.
package emds.epi.decl.validation;

public enum ValidationType { ERROR, WARNING }
