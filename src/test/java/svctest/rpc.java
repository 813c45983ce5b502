/*
 * Answers SayHello by greeting the name in the request through the stream observer.
 */
package svctest;

import com.google.protobuf.StringValue;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import io.grpc.stub.StreamObserver;

/**
 * The Java service serving the gRPC method svctest.Greeter/SayHello.
 */
public final class rpc {

    private rpc() {
    }

    @SuppressWarnings("unchecked")
    public static void SayHello(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        // Reads the request message from inputRecord under value, the StringValue's field.
        String name = new IDataMap((IData) p.get("inputRecord")).getAsString("value");
        StreamObserver<StringValue> out = (StreamObserver<StringValue>) p.get("streamObserver");
        // A unary reply is one onNext followed by onCompleted; a name of Ann gives "Hello, Ann".
        out.onNext(StringValue.of("Hello, " + name));
        out.onCompleted();
    }
}
