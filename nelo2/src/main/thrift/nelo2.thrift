// Event and service types that ThriftConnector sends to the log collector.
namespace java com.naver.nelo2.thrift

enum EventStatus {
    OK = 0,
    DENY = 1,
    ERROR = 2
}

// projectKey and every field other than these travel in fields.
struct ThriftNeloEvent {
    1: string projectName,
    2: string projectVersion,
    3: string logType,
    4: string logSource,
    5: string host,
    6: i64 sendTime,
    7: binary body,
    8: map<string, binary> fields
}

service ThriftNeloEventServer {
    EventStatus ackedAppend(1: ThriftNeloEvent event),
    EventStatus ackedAppendList(1: list<ThriftNeloEvent> events)
}
