// Stands in for Icepick's Bundler (frankiesardo/icepick): a custom way to put one field type into
// a Bundle. No @State field of the app uses one, so the generated injectors only name the type.
package icepick;

public interface Bundler<T> {
}
