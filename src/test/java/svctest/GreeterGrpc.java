/*
 * Builds by hand the gRPC method and service descriptors for svctest.Greeter.
 */
package svctest;

import com.google.protobuf.StringValue;

import io.grpc.MethodDescriptor;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.ProtoUtils;

/**
 * The gRPC service svctest.Greeter, as its generated class describes it: one unary method
 * SayHello taking and giving a StringValue.
 */
public final class GreeterGrpc {

    /**
     * generateFullMethodName joins the two names with a slash into svctest.Greeter/SayHello. Both
     * marshallers read and write StringValue messages through the parser of the default instance.
     */
    public static final MethodDescriptor<StringValue, StringValue> SAY_HELLO =
            MethodDescriptor.<StringValue, StringValue>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName("svctest.Greeter", "SayHello"))
                    .setRequestMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
                    .build();

    private GreeterGrpc() {
    }

    public static ServiceDescriptor getServiceDescriptor() {
        // Builds a new descriptor on each call. gRPC checks that each method's full name belongs
        // to this service name, so the two strings must change together.
        return ServiceDescriptor.newBuilder("svctest.Greeter").addMethod(SAY_HELLO).build();
    }
}
