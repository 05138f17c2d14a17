declare variable $n external;
<sum>{sum($n)}</sum>
