package androidx.databinding;

/** The mapper DataBindingUtil instantiates (normally generated): hands on to the app's own mapper. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.zalrotix.seoulbus.DataBinderMapperImpl());
    }
}
